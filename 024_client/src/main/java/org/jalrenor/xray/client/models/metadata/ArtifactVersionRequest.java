package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One version of a package in a summary request: the version, its paths and its sha256.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactVersionRequest {

    private String version;
    @JsonProperty("repo_paths")
    private List<String> repoPaths;
    private String sha256;
}
