/*
 * Username and password authentication token that also carries the name of the pluggable realm
 * that produced it.
 */
package org.talleto.addon.plugin.realms;

import java.util.Collection;

import org.talleto.security.RealmAwareUserPassAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Realm aware username and password authentication token for pluggable realms
 *
 */
public class PluggableRealmAwareUserPassAuthenticationToken extends RealmAwareUserPassAuthenticationToken {
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String realm;

    public PluggableRealmAwareUserPassAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    /**
     * The authorities collection is passed to the superclass through a raw cast.
     */
    public PluggableRealmAwareUserPassAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities, String realm) {
        super(principal, credentials, (Collection) authorities);
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }
}
