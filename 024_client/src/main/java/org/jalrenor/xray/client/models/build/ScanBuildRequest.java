/*
 * Mutable request naming a build to scan, with Lombok getters, setters and a no-argument
 * constructor. The three-argument constructor leaves artifactoryId null until setArtifactoryId is
 * called.
 */
package org.jalrenor.xray.client.models.build;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.jalrenor.xray.client.models.request.XrayRequest;

@NoArgsConstructor
public class ScanBuildRequest implements XrayRequest {

    @Getter
    @Setter
    private String buildName;
    @Getter
    @Setter
    private String buildNumber;
    @Getter
    @Setter
    private String artifactoryId;
    @Getter
    @Setter
    private String agent;

    public ScanBuildRequest(String buildName, String buildNumber, String agent) {
        this.buildName = buildName;
        this.buildNumber = buildNumber;
        this.agent = agent;
    }
}
