// Stand-in for the server core: what an access token to create is for (its subject, expiry and audience).
package org.talleto.api.security.access;

import java.util.List;

public abstract class TokenSpec {

    private List<String> audience;

    public abstract String getSubject();

    /**
     * Seconds, null for a token that does not expire.
     */
    public abstract Long getExpiresIn();

    public TokenSpec audience(List<String> audience) {
        this.audience = audience;
        return this;
    }

    /**
     * Null when the spec names none.
     */
    public List<String> getAudience() {
        return audience;
    }
}
