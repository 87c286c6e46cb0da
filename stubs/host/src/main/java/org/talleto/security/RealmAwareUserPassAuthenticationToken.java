// Stand-in for the server core: an authenticated user and password that tells the realm (login source) it came from.
package org.talleto.security;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public abstract class RealmAwareUserPassAuthenticationToken extends UsernamePasswordAuthenticationToken {

    protected RealmAwareUserPassAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    protected RealmAwareUserPassAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    public abstract String getRealm();
}
