/*
 * Carries a Crowd-authenticated user, its credentials and authorities together with the Crowd user
 * token string. It reports its realm as the fixed value "crowd", so callers can tell Crowd logins
 * apart from other realm-aware tokens.
 */
package org.talleto.addon.sso.auth.crowd;

import java.util.Collection;

import org.talleto.security.RealmAwareUserPassAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication token class, match crowd realm.
 */
public class CrowdAuthenticationToken extends RealmAwareUserPassAuthenticationToken {

    private final String userToken;

    public CrowdAuthenticationToken(Object user, Object credentials,
            Collection<? extends GrantedAuthority> authorities,
            String userToken) {
        super(user, credentials, authorities);
        this.userToken = userToken;
    }

    public String getUserToken() {
        return userToken;
    }

    @Override
    public String getRealm() {
        return "crowd";
    }
}
