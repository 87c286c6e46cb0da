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

    public String getAccessToken() {
        return accessToken;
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
