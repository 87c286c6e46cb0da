/*
 * Ends the Crowd SSO session when a user logs out, looking up the Crowd addon through the
 * autowired addons manager on each call and handing the session teardown to it; the Authentication
 * argument is not used.
 */
package org.talleto.addon.sso.auth.crowd;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.sso.crowd.CrowdAddon;
import org.talleto.rest.common.handler.ExternalLogoutHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * Logout handler for the Crowd SSO
 */
public class CrowdLogoutHandler implements LogoutHandler, ExternalLogoutHandler {
    private static final Logger log = LoggerFactory.getLogger(CrowdLogoutHandler.class);

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        CrowdAddon crowdAddon = addonsManager.addonByType(CrowdAddon.class);
        try {
            crowdAddon.logOffCrowd(request, response);
        } catch (RemoteException e) {
            // A remote failure is only logged at debug level and swallowed, so the rest of the
            // logout still proceeds.
            log.debug("Failed to log out of the Crowd SSO session.", e);
        }
    }
}
