// Stand-in for the server core: the authentication of a request another node of the cluster sent for one of its
// users (the request runs as that user).
package org.talleto.security;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class HaUserDelegatingAuthenticationToken extends AbstractAuthenticationToken {

    private final UserInfo user;

    public HaUserDelegatingAuthenticationToken(UserInfo user) {
        super(authorities(user));
        this.user = user;
        setAuthenticated(true);
    }

    private static List<GrantedAuthority> authorities(UserInfo user) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority("USER"));
        if (user.isAdmin()) {
            authorities.add(new SimpleGrantedAuthority("ADMIN"));
        }
        return authorities;
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return user.getUsername();
    }
}
