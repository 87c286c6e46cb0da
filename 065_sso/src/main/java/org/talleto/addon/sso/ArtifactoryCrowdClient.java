package org.talleto.addon.sso;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.ObjectNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

import java.rmi.RemoteException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talleto.addon.sso.page.config.security.crowd.CrowdGroup;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.spring.ReloadableBean;
import org.springframework.security.core.Authentication;

/**
 * Contract for Crowd-backed login, SSO token handling and group lookup. Because it extends
 * ReloadableBean, implementations are managed as reloadable beans rather than plain objects. Most
 * methods declare Crowd's checked exceptions instead of wrapping them, so each caller must decide
 * how every failure maps to a login outcome. The two authenticateSsoRequest overloads differ in
 * this: the token-based one throws, while the username-only one declares no checked exceptions and
 * takes no password.
 */
public interface ArtifactoryCrowdClient extends ReloadableBean {

    /**
     * Tests the connection to Crowd using the given crowd settings.
     *
     * @param crowdSettings
     * @throws java.rmi.RemoteException
     * @throws com.atlassian.crowd.exception.InvalidAuthenticationException
     * @throws com.atlassian.crowd.exception.OperationFailedException
     * @throws com.atlassian.crowd.exception.ApplicationPermissionException
     */
    public void testCrowdConnection(CrowdSettings crowdSettings) throws RemoteException,
            InvalidAuthenticationException, OperationFailedException, ApplicationPermissionException;

    /**
     * Returns true if a Crowd client is available.
     *
     * @return - true if there's a non null Crowd client, false otherwise
     */
    public boolean isCrowdAvailable();

    /**
     * Try to authenticate a login request using crowd.
     *
     * @param authentication - the username and password provided in the login request.
     * @return The positive authentication response from the Crowd server.
     */
    public Authentication authenticateLoginRequest(Authentication authentication) throws
            ApplicationAccessDeniedException, InvalidAuthenticationException, ExpiredCredentialException,
            InactiveAccountException, RemoteException, InvalidTokenException, OperationFailedException,
            ApplicationPermissionException, UserNotFoundException;

    /**
     * Indicates whether the request carries a Crowd SSO token.
     */
    boolean requestHasSsoToken(HttpServletRequest request);

    /**
     * Specifies whether this authentication request requires further authentication.
     */
    boolean requiresReauthentication(HttpServletRequest request);

    /**
     * Authenticate a request using its Crowd SSO token.
     *
     * @param request
     * @param response
     * @throws ApplicationAccessDeniedException
     * @throws InvalidTokenException
     * @throws ObjectNotFoundException
     * @throws InvalidAuthenticationException
     * @throws RemoteException
     * @throws ApplicationPermissionException
     * @throws InactiveAccountException
     * @throws OperationFailedException
     */
    public void authenticateSsoRequest(HttpServletRequest request, HttpServletResponse response) throws
            ApplicationAccessDeniedException, RemoteException, InvalidTokenException, ObjectNotFoundException,
            InvalidAuthenticationException, InactiveAccountException, OperationFailedException,
            ApplicationPermissionException;

    /**
     * Authenticate a http request without a password
     *
     * @param username
     * @param request
     * @param response
     */
    public void authenticateSsoRequest(String username, HttpServletRequest request, HttpServletResponse response);

    /**
     * Invalidate the token
     *
     * @param request
     * @param response
     * @throws RemoteException
     */
    public void logOffSso(HttpServletRequest request, HttpServletResponse response) throws RemoteException;

    /**
     * Takes the Crowd settings explicitly, as testCrowdConnection does, instead of relying on the
     * client's current configuration. It declares no checked exceptions, so a Crowd failure cannot
     * reach the caller through this signature; callers should not treat the returned set as proof
     * that Crowd was reachable.
     */
    Set<CrowdGroup> findCrowdGroups(String artifactoryPrincipal, CrowdSettings crowdSettings);

    /**
     * @param username    username to search.
     * @return            true if the user exists in crowd, false otherwise.
     */
    boolean findUser(String username);

    /**
     * @return the HttpAuth Authenticator for Crowd.
     */
    public CrowdHttpAuthenticator getHttpAuthenticator();
}
