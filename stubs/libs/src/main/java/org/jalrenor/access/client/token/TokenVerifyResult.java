// Stand-in for the maker's access client: the result of verifying a token, with the reason when it fails.
package org.jalrenor.access.client.token;

public class TokenVerifyResult {

    private final boolean successful;
    private final String reason;

    private TokenVerifyResult(boolean successful, String reason) {
        this.successful = successful;
        this.reason = reason;
    }

    public static TokenVerifyResult success() {
        return new TokenVerifyResult(true, null);
    }

    public static TokenVerifyResult failure(String reason) {
        return new TokenVerifyResult(false, reason);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getReason() {
        return reason;
    }
}
