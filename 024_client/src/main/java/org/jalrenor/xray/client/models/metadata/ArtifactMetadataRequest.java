/*
 * Request body that Jackson writes as JSON, with artifactoryId under art_id, repoType under
 * repo_type, and the other fields under their own names. Lombok adds the getters, the setters and
 * the no-argument constructor.
 */
package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.jalrenor.xray.client.models.request.XrayRequest;

/**
 * Asks Xray for one artifact's details, named by its repository and path and its sha256.
 */
@Getter
@Setter
@NoArgsConstructor
public class ArtifactMetadataRequest implements XrayRequest {

    @JsonProperty("art_id")
    private String artifactoryId;
    private String repo;
    @JsonProperty("repo_type")
    private String repoType;
    private String path;
    private String sha256;

    public ArtifactMetadataRequest(String artifactoryId, String repo, String repoType, String path, String sha256) {
        this.artifactoryId = artifactoryId;
        this.repo = repo;
        this.repoType = repoType;
        this.path = path;
        this.sha256 = sha256;
    }
}
