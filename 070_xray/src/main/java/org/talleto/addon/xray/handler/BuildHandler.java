/*
 * Creates the XrayEvent for a build, using event type "build", the build's name and number, and
 * the artifactoryId from XrayService. The event's time is read from the system clock when the
 * builder is made.
 */
package org.talleto.addon.xray.handler;

import org.talleto.addon.xray.XrayService;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.jalrenor.build.api.Build;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for creating Xray build-events
 */
@Component
public class BuildHandler {

    @Autowired
    private XrayService xrayService;

    /**
     * Creates a build xrayEvent instance.
     * @param build not null
     * @return created XrayEvent
     */
    public XrayEvent createBuildEvent(Build build) {
        XrayEvent.XrayEventBuilder builder = getXrayBuildEventBuilder(build, "build");
        return builder.buildName(build.getName())
                .buildNumber(build.getNumber())
                .build();
    }

    /**
     * Passes the literal "build" and the file name "<name>_build-info.json" (for build "app" that
     * is "app_build-info.json") as the builder's third and fourth arguments.
     */
    private XrayEvent.XrayEventBuilder getXrayBuildEventBuilder(Build build, String eventType) {
        return new XrayEvent.XrayEventBuilder(eventType, System.currentTimeMillis(), "build",
                build.getName() + "_build-info.json")
                .artifactoryId(xrayService.getArtifactoryId())
                .buildNumber(build.getNumber());
    }
}
