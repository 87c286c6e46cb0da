package org.talleto.addon.sso.oauth.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The body of a GitHub (Enterprise) authorizations call that gets or creates a token for an OAuth application.
 */
public class GitEnterpriseAuthPayload {

    @JsonProperty("client_secret")
    private final String clientSecret;
    @JsonProperty("scopes")
    private final String[] scopes;
    @JsonProperty("note")
    private final String note;

    public GitEnterpriseAuthPayload(String clientSecret, String[] scopes, String note) {
        this.clientSecret = clientSecret;
        this.scopes = scopes;
        this.note = note;
    }
}
