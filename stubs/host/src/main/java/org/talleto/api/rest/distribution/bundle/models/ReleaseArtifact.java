// Stand-in for the server core: an artifact of a release bundle (JSON: repo_path "<repo>/<path>", its SHA-256 checksum,
// the properties it gets on the target).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class ReleaseArtifact {
    @JsonProperty("repo_path")
    private String repoPath;
    private String checksum;
    private List<ReleaseArtifactProperty> props = new ArrayList<>();
}
