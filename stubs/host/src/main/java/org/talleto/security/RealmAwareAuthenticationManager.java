// Stand-in for the server core: the login's authentication manager as its realms' providers are seen.
package org.talleto.security;

import java.util.List;

public interface RealmAwareAuthenticationManager {

    /**
     * The providers of the user plugins' realms.
     */
    List<PluggableAuthenticationProviderIfc> getPluggableAuthenticationProviders();

    /**
     * The providers asked at login, in order, before the core's own (the realms' providers; the list itself).
     */
    List<org.springframework.security.authentication.AuthenticationProvider> getProviders();

    void addRealmAwareAuthenticationProvider(RealmAwareAuthenticationProvider provider);
}
