// Stand-in for the maker's access client: the access server's answer to a token check (the token's value when good).
package org.jalrenor.access.client.token;

public class TokenVerifyResponse {

    private final String accessToken;
    private final String reason;

    public TokenVerifyResponse(String accessToken, String reason) {
        this.accessToken = accessToken;
        this.reason = reason;
    }

    public boolean isSuccessful() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getReason() {
        return reason;
    }
}
