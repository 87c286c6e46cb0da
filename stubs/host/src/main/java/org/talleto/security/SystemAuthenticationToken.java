// Stand-in for the server core: the Spring Security authentication of the system user (an admin), for the core's own
// work.
package org.talleto.security;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SystemAuthenticationToken extends AbstractAuthenticationToken {

    public SystemAuthenticationToken() {
        super(Collections.singletonList(new SimpleGrantedAuthority("ADMIN")));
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
