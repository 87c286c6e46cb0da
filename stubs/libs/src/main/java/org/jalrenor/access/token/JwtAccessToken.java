// Stand-in for the maker's access library: an access token, a signed JWT, as its claims.
package org.jalrenor.access.token;

import java.util.Date;
import java.util.List;

public interface JwtAccessToken {

    /**
     * The token as sent (the serialized JWT).
     */
    String getTokenValue();

    String getTokenId();

    String getSubject();

    String getIssuer();

    List<String> getAudience();

    /**
     * The scopes, in the order of the token's space-separated "scope" claim.
     */
    List<String> getScope();

    Date getIssuedAt();

    /**
     * Null for a token that does not expire.
     */
    Date getExpirationTime();

    /**
     * Seconds from issue to expiry, null for a token that does not expire.
     */
    Long getExpiresIn();

    boolean isRefreshable();

    /**
     * The issuer's own data carried by the token (its "ext" claim, text such as JSON), null without any.
     */
    String getExtension();
}
