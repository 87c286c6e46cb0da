/*
 * Wraps an OAuth-authenticated principal and its authorities as a realm-aware username/password
 * token whose credential is empty and whose realm is always "oauth".
 */
package org.talleto.addon.sso.oauth.auth;

import java.util.Collection;

import org.talleto.security.RealmAwareUserPassAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class OAuthAuthenticationToken extends RealmAwareUserPassAuthenticationToken {
    public OAuthAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        // The credential is always the empty string, so only principal and authorities carry data.
        super(principal, "", authorities);
    }

    @Override
    public String getRealm() {
        return "oauth";
    }
}
