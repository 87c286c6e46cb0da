// Stand-in for the server core: an OpenID token request (grant type, redirect URI, code).
package org.talleto.rest.resource.system;

public class TokenExchangeRequest {

    private String grantType;
    private String redirectUri;
    private String code;

    public static Builder builder() {
        return new Builder();
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }

    public static class Builder {
        private final TokenExchangeRequest request = new TokenExchangeRequest();

        public Builder grantType(String grantType) {
            request.grantType = grantType;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            request.redirectUri = redirectUri;
            return this;
        }

        public Builder code(String code) {
            request.code = code;
            return this;
        }

        public TokenExchangeRequest build() {
            return request;
        }
    }
}
