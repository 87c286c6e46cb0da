// Stand-in for the server core: a signed release bundle to store here (JSON: the compact JWS, the storing repository,
// and for each artifact path of the bundle the source path "<repo>/<path>" it is copied from).
package org.talleto.api.rest.release;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class SourceReleaseBundleRequest {
    @JsonProperty("signed_jws_bundle")
    private String signedJwsBundle;
    @JsonProperty("storing_repo")
    private String storingRepo;
    @JsonProperty("artifact_mapping")
    private Map<String, String> artifactMapping = new LinkedHashMap<>();
}
