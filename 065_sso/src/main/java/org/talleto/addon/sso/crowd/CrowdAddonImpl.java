/*
 * Implements the Crowd add-on by delegating each call to the autowired Crowd client. Only login
 * adds logic of its own: it checks that Crowd is available and turns any failure into a Spring
 * Security bad-credentials error. Logout, the connection test and the group lookup pass their
 * arguments and results through unchanged. isDefault returns false.
 */
package org.talleto.addon.sso.crowd;

import java.rmi.RemoteException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.talleto.addon.sso.ArtifactoryCrowdClient;
import org.talleto.addon.wicket.CrowdWebAddon;
import org.talleto.descriptor.security.sso.CrowdSettings;

/**
 * The licensed Crowd add-on: the core's login, logout and Crowd configuration page reach the Crowd client through it.
 */
public class CrowdAddonImpl implements CrowdAddon, CrowdWebAddon {

    @Autowired
    private ArtifactoryCrowdClient crowdClient;

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * Null when Crowd is not configured; a refused login is bad credentials.
     */
    @Override
    public Authentication authenticateCrowdUser(Authentication authentication) {
        // Null tells the caller that Crowd is not in use, which is different from a refused login.
        if (!crowdClient.isCrowdAvailable()) {
            return null;
        }
        try {
            return crowdClient.authenticateLoginRequest(authentication);
        } catch (Exception e) {
            throw new BadCredentialsException("Crowd refused the login: " + e.getMessage(), e);
        }
    }

    @Override
    public void logOffCrowd(HttpServletRequest request, HttpServletResponse response) throws RemoteException {
        crowdClient.logOffSso(request, response);
    }

    @Override
    public void testCrowdConnection(CrowdSettings crowdSettings) throws Exception {
        crowdClient.testCrowdConnection(crowdSettings);
    }

    @Override
    public Set findCrowdGroups(String username, CrowdSettings crowdSettings) {
        // Returns the client's raw Set exactly as it gives it.
        return crowdClient.findCrowdGroups(username, crowdSettings);
    }
}
