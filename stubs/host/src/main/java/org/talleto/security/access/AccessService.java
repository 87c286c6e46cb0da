// Stand-in for the server core: the access server's view of this service.
package org.talleto.security.access;

import java.util.regex.Pattern;

import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;

public interface AccessService {

    ServiceId getArtifactoryServiceId();

    /**
     * The client of this server's access service (its token keys under the home's access/etc/keys).
     */
    org.jalrenor.access.client.AccessClient getAccessClient();

    org.talleto.api.security.access.CreatedTokenInfo createToken(org.talleto.api.security.access.UserTokenSpec tokenSpec,
            boolean skipStatusCheck);

    /**
     * A token (JWT) for the spec's subject, signed by the access client: the nodes that hold the same key or trust
     * it verify it.
     */
    org.talleto.api.security.access.CreatedTokenInfo createToken(
            org.talleto.api.security.access.TokenSpec<?> tokenSpec);

    /**
     * Reads a signed token's claims (not yet verified); fails on a value that is no such token.
     */
    JwtAccessToken parseToken(String tokenValue);

    boolean verifyToken(JwtAccessToken accessToken);

    TokenVerifyResult verifyAndGetResult(JwtAccessToken accessToken);

    /**
     * Verifies a token issued under an earlier service id of this service.
     */
    boolean verifyTokenIfServiceIdChanged(JwtAccessToken accessToken);

    /**
     * Token scopes that pass verification, besides the users' own.
     */
    void registerAcceptedScopePattern(Pattern pattern);

    /**
     * Revokes the token; fails when there is no such token.
     */
    void revokeToken(String tokenValue);

    /**
     * The user name the token was made for; fails when there is no such token.
     */
    String extractSubjectUsername(String tokenValue);

    /**
     * A token that grants no permission of its own (only its scope), carrying the extension given (JSON text), signed
     * by this server's access client.
     */
    org.talleto.api.security.access.CreatedTokenInfo createNoPermissionToken(java.util.List<String> scope,
            org.talleto.api.security.access.TokenSpec tokenSpec, String extension);

    /**
     * The user name a token of the access client was made for (its subject).
     */
    String extractSubjectUsername(org.jalrenor.access.token.JwtAccessToken accessToken);

}
