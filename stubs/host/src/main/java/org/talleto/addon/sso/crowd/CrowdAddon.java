// Stand-in for the server core: the Atlassian Crowd add-on that the core's login and logout ask (unlicensed, the
// default: no Crowd login).
package org.talleto.addon.sso.crowd;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.talleto.addon.Addon;

public interface CrowdAddon extends Addon {

    /**
     * The login of a user and password that Crowd knows, null when Crowd doesn't take it.
     */
    default Authentication authenticateCrowdUser(Authentication authentication) {
        return null;
    }

    /**
     * Ends the Crowd SSO session of the request.
     */
    default void logOffCrowd(HttpServletRequest request, HttpServletResponse response) throws RemoteException {
    }

    /**
     * The user's groups in Crowd (the default add-on: none).
     */
    default java.util.Set<CrowdExtGroup> findCrowdExtGroups(String username,
            org.talleto.descriptor.security.sso.CrowdSettings crowdSettings) {
        return java.util.Collections.emptySet();
    }
}
