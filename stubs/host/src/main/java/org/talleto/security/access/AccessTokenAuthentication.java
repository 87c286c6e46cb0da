// Stand-in for the server core: an authentication made from an access token (Bearer header).
package org.talleto.security.access;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

public class AccessTokenAuthentication extends AbstractAuthenticationToken {

    private final String accessToken;
    private final UserDetails principal;

    public AccessTokenAuthentication(String accessToken, UserDetails principal) {
        super(principal.getAuthorities());
        this.accessToken = accessToken;
        this.principal = principal;
        setAuthenticated(true);
    }

    /**
     * The token as its claims: a JWT as it reads, another (the stand-in's own tokens) with the user it was made for as
     * its subject.
     */
    public org.jalrenor.access.token.JwtAccessToken getAccessToken() {
        try {
            return org.jalrenor.access.token.JwtAccessTokenImpl.parseTokenValue(accessToken);
        } catch (IllegalArgumentException notAJwt) {
            return new org.jalrenor.access.token.JwtAccessTokenImpl(accessToken,
                    new com.nimbusds.jwt.JWTClaimsSet.Builder().subject(principal.getUsername()).build());
        }
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
