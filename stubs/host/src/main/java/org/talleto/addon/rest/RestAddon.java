// Stand-in for the server core: the REST add-on that the OpenID gateway asks for its delegated logins (unlicensed,
// the default: refused).
package org.talleto.addon.rest;

import javax.servlet.http.HttpServletRequest;

import org.talleto.addon.Addon;
import org.talleto.rest.resource.security.AuthDelegationHandler;

public interface RestAddon extends Addon {

    default AuthDelegationHandler getAuthDelegationHandler(HttpServletRequest request) {
        throw new UnsupportedOperationException("This REST API is available only with a licence");
    }
}
