// Stand-in for the server core: the authentication of a request another node of the cluster sent (the system user,
// with the role "ha").
package org.talleto.security;

import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class HaSystemAuthenticationToken extends AbstractAuthenticationToken {

    public HaSystemAuthenticationToken() {
        super(List.of(new SimpleGrantedAuthority("ADMIN"), new SimpleGrantedAuthority("HA")));
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return AuthenticationHolder.SYSTEM;
    }
}
