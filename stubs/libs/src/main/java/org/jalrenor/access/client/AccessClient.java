// Stand-in for the maker's access library: the client of the access service that signs and checks this service's
// access tokens.
package org.jalrenor.access.client;

import java.util.List;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;

public interface AccessClient {

    /**
     * The service this client acts for; it issues the tokens this client creates.
     */
    ServiceId getServiceId();

    /**
     * Checks a token sent to this service: signed by a trusted key, not expired, meant for this service.
     *
     * @throws AccessClientException when it is not
     */
    JwtAccessToken authenticate(String tokenValue);

    /**
     * Creates a token signed with this service's key.
     *
     * @param audience      the services the token is meant for ("type@id"; "*" stands for any type or id)
     * @param expiresInSecs 0 for a token that does not expire
     */
    JwtAccessToken createToken(String subject, List<String> scope, List<String> audience, long expiresInSecs,
            boolean refreshable);

    /**
     * As {@link #createToken(String, List, List, long, boolean)}, carrying the issuer's own data (the token's
     * extension, null for none).
     */
    JwtAccessToken createToken(String subject, List<String> scope, List<String> audience, long expiresInSecs,
            boolean refreshable, String extension);

    default org.jalrenor.access.client.system.SystemClient system() { return new org.jalrenor.access.client.system.SystemClient(this); }

    default org.jalrenor.access.client.token.TokensClient token() { return new org.jalrenor.access.client.token.TokensClient(this); }
}
