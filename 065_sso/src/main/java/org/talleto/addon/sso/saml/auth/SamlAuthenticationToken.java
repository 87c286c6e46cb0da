package org.talleto.addon.sso.saml.auth;

import java.util.Collection;

import org.talleto.security.RealmAwareUserPassAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A cred-less authentication token for a SAML user.
 */
public class SamlAuthenticationToken extends RealmAwareUserPassAuthenticationToken {

    /**
     * The SAML session index of the authenticated user.
     */
    private final String sessionIndex;

    /**
     * Create a new instance with the specified details.
     *
     * @param username The username
     * @param authorities The user's set of granted authorities.
     * @param sessionIndex The SAML session index.
     */
    public SamlAuthenticationToken(Object username, Collection<? extends GrantedAuthority> authorities,
            String sessionIndex) {
        // The password is always the empty string, since this token carries no credentials of its
        // own.
        super(username, "", authorities);
        this.sessionIndex = sessionIndex;
    }

    /**
     * Returns the constructor value unchanged, null included.
     */
    public String getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public String getRealm() {
        // Every instance reports the same fixed realm name, whatever the username or authorities.
        return "saml";
    }
}
