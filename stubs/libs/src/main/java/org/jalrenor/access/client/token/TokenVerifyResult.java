// Stand-in for the maker's access client: the outcome of checking a token.
package org.jalrenor.access.client.token;

import org.jalrenor.access.token.JwtAccessToken;

public class TokenVerifyResult {

    private final JwtAccessToken accessToken;
    private final String reason;

    private TokenVerifyResult(JwtAccessToken accessToken, String reason) {
        this.accessToken = accessToken;
        this.reason = reason;
    }

    public static TokenVerifyResult success(JwtAccessToken accessToken) {
        return new TokenVerifyResult(accessToken, null);
    }

    public static TokenVerifyResult failure(String reason) {
        return new TokenVerifyResult(null, reason);
    }

    public boolean isSuccessful() {
        return accessToken != null;
    }

    public JwtAccessToken getAccessToken() {
        return accessToken;
    }

    public String getReason() {
        return reason;
    }
}
