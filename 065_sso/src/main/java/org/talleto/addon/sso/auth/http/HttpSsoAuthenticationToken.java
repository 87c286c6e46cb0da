/*
 * Marks an authentication made through HTTP SSO by reporting the fixed realm "http-sso". The
 * HTTP-SSO filter checks for this type to decide whether an existing authentication came from SSO.
 */
package org.talleto.addon.sso.auth.http;

import java.util.Collection;

import org.talleto.security.RealmAwareUserPassAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication token class, match internal http-sso realm.
 */
public class HttpSsoAuthenticationToken extends RealmAwareUserPassAuthenticationToken {

    public HttpSsoAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    public String getRealm() {
        return "http-sso";
    }
}
