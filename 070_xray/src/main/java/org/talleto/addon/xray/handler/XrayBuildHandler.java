/*
 * Builds the event for a build rather than for a file. It does not implement XrayHandler, so no
 * handles() check and no indexed-item skip applies. The event carries the build name and number
 * and the artifactory id. Its checksums object is created but no checksum is set.
 */
package org.talleto.addon.xray.handler;

import org.talleto.addon.xray.XrayService;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.addon.xray.eventMsg.XrayEvent.XrayEventBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XrayBuildHandler {

    @Autowired
    private XrayService xrayService;

    public XrayEvent createBuildEvent(String buildName, String buildNumber, String eventType, long eventTime) {
        XrayEventBuilder xrayBuildEventBuilder = getXrayBuildEventBuilder(buildName, buildNumber, eventType, eventTime);
        // buildNumber was already set by the helper; setting it again here with the same value
        // changes nothing.
        return xrayBuildEventBuilder.buildName(buildName).buildNumber(buildNumber).build();
    }

    private XrayEventBuilder getXrayBuildEventBuilder(String buildName, String buildNumber, String eventType, long eventTime) {
        /**
         *  Builds are sent to XRAY as items of a regular repo:
         *      "location": "/<BUILD-NAME>_build-info.json",
         *      "repo_key": "build",
         */
        return new XrayEventBuilder(eventType, eventTime, "build", buildName + "_build-info.json")
                .artifactoryId(xrayService.getArtifactoryId()).buildNumber(buildNumber);
    }
}
