// Stand-in for the server core: an access token just created.
package org.talleto.api.security.access;

public class CreatedTokenInfo {

    private final String tokenValue;
    private final Long expiresIn;
    private final String scope;

    public CreatedTokenInfo(String tokenValue, Long expiresIn, String scope) {
        this.tokenValue = tokenValue;
        this.expiresIn = expiresIn;
        this.scope = scope;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    /**
     * The tokens are bearer tokens.
     */
    public String getTokenType() {
        return "Bearer";
    }

    public String getScope() {
        return scope;
    }
}
