// Stand-in for the server core: a release bundle as its signed JSON (the payload of its JWS: name, version, description,
// artifacts) and what the server keeps beside it (id, type, storing repository, signature, status).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class ReleaseBundleModel {
    private String name;
    private String version;
    private String description;
    private String created;
    private List<ReleaseArtifact> artifacts;
    @JsonIgnore
    private long bundleId;
    private String type;
    @JsonProperty("storing_repo")
    private String storingRepo;
    private String signature;
    private String status;
}
