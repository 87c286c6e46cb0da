// Stand-in for the server core: an authentication provider of a user plugin's realm.
package org.talleto.security;

import org.talleto.request.Request;

public interface PluggableAuthenticationProviderIfc extends RealmAwareAuthenticationProvider {

    String getRealm();

    /**
     * Adds to the current authentication what the realm knows of its user (an "additive" realm).
     */
    void authenticateAdditive(Request request);

    boolean isAdditive();
}
