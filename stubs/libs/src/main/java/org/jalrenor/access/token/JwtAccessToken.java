// Stand-in for the maker's access library: a parsed access token (JWT claims).
package org.jalrenor.access.token;

import java.util.List;

public interface JwtAccessToken {

    String getTokenId();

    String getSubject();

    String getIssuer();

    List<String> getScope();

    /**
     * Expiry as epoch seconds, or null for none.
     */
    Long getExpirationTime();

    String getTokenValue();
}
