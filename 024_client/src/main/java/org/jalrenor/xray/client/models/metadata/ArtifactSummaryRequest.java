package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jalrenor.xray.client.models.request.XrayRequest;

/**
 * Asks Xray for the violations summary of versions of a package of a repository type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactSummaryRequest implements XrayRequest {

    @JsonProperty("art_id")
    private String artifactoryId;
    @JsonProperty("repo_type")
    private String repoType;
    private List<ArtifactVersionRequest> versions;
    @JsonProperty("include_summary")
    private boolean includeSummary;
}
