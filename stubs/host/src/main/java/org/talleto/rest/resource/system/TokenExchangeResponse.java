// Stand-in for the server core: the OpenID token answer (id_token, access_token, expires_in, token_type).
package org.talleto.rest.resource.system;

import org.codehaus.jackson.annotate.JsonProperty;

public class TokenExchangeResponse {

    @JsonProperty("id_token")
    private String idToken;
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private Long expiresIn;
    @JsonProperty("token_type")
    private String tokenType;

    public static Builder builder() {
        return new Builder();
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public static class Builder {
        private final TokenExchangeResponse response = new TokenExchangeResponse();

        public Builder idToken(String idToken) {
            response.idToken = idToken;
            return this;
        }

        public Builder accessToken(String accessToken) {
            response.accessToken = accessToken;
            return this;
        }

        public Builder expiresIn(Long expiresIn) {
            response.expiresIn = expiresIn;
            return this;
        }

        public Builder tokenType(String tokenType) {
            response.tokenType = tokenType;
            return this;
        }

        public TokenExchangeResponse build() {
            return response;
        }
    }
}
