// Stand-in for the server core: a version of a release bundle (version, created, status, storing repository).
package org.talleto.api.rest.distribution.bundle.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BundleVersion {
    private String version;
    private String created;
    private String status;
    @JsonProperty("storing_repo")
    private String storingRepo;
}
