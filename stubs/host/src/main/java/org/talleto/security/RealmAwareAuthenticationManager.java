// Stand-in for the server core: the login's authentication manager as its realms' providers are seen.
package org.talleto.security;

import java.util.List;

public interface RealmAwareAuthenticationManager {

    /**
     * The providers of the user plugins' realms.
     */
    List<PluggableAuthenticationProviderIfc> getPluggableAuthenticationProviders();
}
