// Stand-in for the maker's access client: what an access token is asked for (scopes, lifetime, refreshable or not).
package org.jalrenor.access.client.token;

import java.util.ArrayList;
import java.util.List;

public class TokenRequest {

    private final List<String> scopes;
    private final Long expiresIn;
    private final boolean refreshable;

    private TokenRequest(Builder builder) {
        this.scopes = builder.scopes;
        this.expiresIn = builder.expiresIn;
        this.refreshable = builder.refreshable;
    }

    public static Builder scopes(List<String> scopes) {
        return new Builder(scopes);
    }

    public List<String> getScopes() {
        return scopes;
    }

    /**
     * Seconds the token lives, or null for a token that does not expire.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public static class Builder {
        private final List<String> scopes;
        private Long expiresIn;
        private boolean refreshable = true;

        private Builder(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
        }

        public Builder expiresIn(long seconds) {
            this.expiresIn = seconds;
            return this;
        }

        public Builder nonRefreshable() {
            this.refreshable = false;
            return this;
        }

        public TokenRequest build() {
            return new TokenRequest(this);
        }
    }
}
