package org.talleto.addon.sso.oauth.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The answer of a GitHub (Enterprise) authorizations call: the (hashed) token and when it was created.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitEnterpriseModel {

    @JsonProperty("hashed_token")
    private String hashedToken;
    @JsonProperty("created_at")
    private String createAt;

    public String getHashedToken() {
        return hashedToken;
    }

    public String getCreateAt() {
        return createAt;
    }
}
