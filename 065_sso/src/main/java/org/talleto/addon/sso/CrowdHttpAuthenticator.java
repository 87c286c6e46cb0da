package org.talleto.addon.sso;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP based authenticator which uses SSO tokens to identify users.
 *
 */
public class CrowdHttpAuthenticator {
    private static final Logger log = LoggerFactory.getLogger(CrowdHttpAuthenticator.class);
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";
    private final CrowdClient client;
    private final ClientProperties clientProperties;
    private boolean useSso;

    private CookieConfiguration cookieConfig;

    public CrowdClient getClient() {
        return client;
    }

    public ClientProperties getClientProperties() {
        return clientProperties;
    }

    /**
     * Constructor
     *
     * @param client           Crowd client instance.
     * @param clientProperties Properties used by the Crowd client.
     * @param useSso           Crowd server is configured with Cookie Authentication (UI
     *                         login)
     * @throws OperationFailedException          Unexpected Exception when calling Crowd.
     * @throws ApplicationPermissionException    Unable to authenticate the application against Crowd.
     * @throws InvalidAuthenticationException    Unable to authenticate application.
     */
    public CrowdHttpAuthenticator(CrowdClient client,
                                  ClientProperties clientProperties,
                                  boolean useSso)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        this.client = client;
        this.clientProperties = clientProperties;
        this.useSso = useSso;
        // The cookie configuration is read from Crowd once, here, so this constructor calls the
        // server and can fail with its exceptions; later server-side changes are not seen.
        this.cookieConfig = client.getCookieConfiguration();
    }

    /**
     * Retrieves the current user based on token.
     *
     * @param request The HTTP request object.
     * @return The user based on token.
     * @throws InvalidTokenException             Current token is invalid.
     * @throws OperationFailedException          Unexpected Exception when calling Crowd.
     * @throws ApplicationPermissionException    Unable to authenticate the application against Crowd.
     * @throws InvalidAuthenticationException    Unable to authenticate application.
     */
    public User getUser(HttpServletRequest request)
            throws InvalidTokenException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        // No token in the request or its cookies surfaces here as InvalidTokenException, before
        // Crowd is called.
        return client.findUserFromSSOToken(getToken(request));
    }

    /**
     * Retrieves the current user based on token.
     *
     * @param ssoToken The token of the user.
     * @return The user based on token.
     * @throws InvalidTokenException             Current token is invalid.
     * @throws OperationFailedException          Unexpected Exception when calling Crowd.
     * @throws ApplicationPermissionException    Unable to authenticate the application against Crowd.
     * @throws InvalidAuthenticationException    Unable to authenticate application.
     */
    public User getUser(String ssoToken)
            throws InvalidTokenException, OperationFailedException, ApplicationPermissionException,
            InvalidAuthenticationException {
        return client.findUserFromSSOToken(ssoToken);
    }

    /**
     * Checks if the current user is authenticated.
     *
     * @param request  The HTTP request object; it will be used to get and set session vars.
     * @param response The HTTP response object; it will be used to add cookies if needed
     * @return True if the request has been authenticated.
     */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) {
        String token;
        try {
            token = getToken(request);
        } catch (InvalidTokenException e) {
            log.trace("Could not get token", e);
            return false;
        }

        // getSession() creates a session if the request has none.
        HttpSession session = request.getSession();
        Date lastValidation = (Date) session.getAttribute(clientProperties.getSessionLastValidation());
        // When a last-validation date within the interval is in the session, Crowd is not
        // contacted at all; once that date is older than the interval the token is validated again.
        if (lastValidation != null && lastValidation.getTime() > 0) {
            // The interval is in minutes and the product is computed in long to avoid int
            // overflow; an interval of 30 adds 30 × 60000 = 1,800,000 ms to the last validation
            // time.
            long expirationTimeMillis = lastValidation.getTime()
                    + (60000L * clientProperties.getSessionValidationInterval());
            // A previous validation exists: the token is considered valid only until last validation + interval
            if (expirationTimeMillis > System.currentTimeMillis()) {
                return true;
            }
        }

        try {
            client.validateSSOAuthentication(token, getValidationFactors(request));
            // This also stamps the session's last-validation date, so calls within the interval
            // take the cached branch above.
            setUserToken(request, response, token);
            return true;
        } catch (InvalidTokenException
                | InvalidAuthenticationException
                | ApplicationPermissionException
                | OperationFailedException e) {
            log.warn("Validation of Crowd token failed, cookie removed, reason: {}",
                    e.getMessage());
            log.debug("Validation of Crowd token failed, cookie removed, reason: {}",
                    e.getMessage(), e);
        }

        // Remove the invalid cookie, if needed
        try {
            // Reached only when validation failed, so the session entry, request attribute and
            // browser cookie are cleared.
            removeCrowdToken(request, response);
        } catch (OperationFailedException eToken) {
            log.warn("Failed to remove invalid token: {}", eToken.getMessage());
            log.debug("", eToken);
        }

        // We were not able to validate the user's session
        return false;
    }

    public void authenticateWithoutValidatingPassword(HttpServletRequest request, HttpServletResponse response,
                                                      String name) throws InactiveAccountException,
            OperationFailedException, ApplicationAccessDeniedException, ApplicationPermissionException,
            InvalidAuthenticationException {
        UserAuthenticationContext authenticationContext = getUserAuthenticationContexts(request, name, null);
        try {
            String token = client.authenticateSSOUserWithoutValidatingPassword(authenticationContext);
            // A blank token is neither stored nor cleared, so any existing cookie stays as it was.
            if (StringUtils.isNotBlank(token)) {
                setUserToken(request, response, token);
            }
        } catch (ApplicationPermissionException
                | InactiveAccountException
                | ApplicationAccessDeniedException
                | InvalidAuthenticationException
                | OperationFailedException e) {
            // Any failure clears the stored token before rethrowing, so a previous user's cookie
            // does not survive a failed login.
            removeCrowdToken(request, response);
            throw e;
        }
    }

    /**
     * Returns the SSO token from the current request.
     *
     * @param request The servlet request object.
     * @return The SSO token from the current request.
     * @throws InvalidTokenException
     */
    public String getToken(HttpServletRequest request) throws InvalidTokenException {
        log.trace("Trying to extract the crowd token if available");

        // Without a name the cookie lookup below would call equals on null, so a missing name is
        // reported as an invalid token.
        if (cookieConfig.getName() == null) {
            throw new InvalidTokenException("Cookie configuration is empty");
        }

        // The request attribute wins over the cookie, so a token stored earlier in this same
        // request by setUserToken is used instead of the browser's older cookie.
        String token = (String) request.getAttribute(cookieConfig.getName());
        if (token == null) {
            token = getTokenFromCookies(request);
        }
        if (token == null) {
            throw new InvalidTokenException();
        }
        log.debug("Found token");

        return token;
    }

    /**
     * logs out the user.
     *
     * @param request The servlet request object.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // Removing the token first also clears the request attribute, so getToken then falls back
        // to the incoming cookies and the token invalidated on the server is the one the browser
        // sent.
        try {
            // Remove the cookie in the browser
            removeCrowdToken(request, response);
            // Invalidate the token on the Crowd server
            client.invalidateSSOToken(getToken(request));
        } catch (CrowdException e) {
            log.error("Error while logging out crowd user: '{}'", e.getMessage());
            log.debug("Error while logging out crowd user: '{}'", e.getMessage(), e);
        } catch (ApplicationPermissionException e) {
            log.warn("Application permission error while logging out crowd user: '{}'", e.getMessage());
            log.trace("", e);
        } catch (InvalidTokenException e) {
            // Not much to do, token cannot be matched
            log.info("Logging out crowd user without a valid token");
            log.trace("", e);
        }
    }

    /**
     * Authenticates the user in the current request.
     *
     * @param request     The servlet request object.
     * @param response    The servlet response object, needed to write out cookies.
     * @param username    The username to authenticate.
     * @param credentials The credentials to authenticate.
     * @throws InvalidAuthenticationException    Credentials are invalid.
     * @throws ApplicationAccessDeniedException  User not authorized.
     * @throws OperationFailedException          Communication failed with the crowd server.
     * @throws InactiveAccountException          Account marked inactive.
     * @throws ApplicationPermissionException    Unable to authenticate the application against Crowd.
     */
    public void authenticate(HttpServletRequest request,
                             HttpServletResponse response,
                             String username,
                             String credentials)
            throws InvalidAuthenticationException, ApplicationAccessDeniedException, OperationFailedException,
            InactiveAccountException, ApplicationPermissionException, ExpiredCredentialException {

        UserAuthenticationContext authenticationContext = getUserAuthenticationContexts(request, username, credentials);

        try {
            String token = client.authenticateSSOUser(authenticationContext);

            // Only store the token if one was returned
            if (token != null) {
                setUserToken(request, response, token);
            }
        } catch (ApplicationPermissionException
                | InvalidAuthenticationException
                | OperationFailedException e) {
            // Only these three failures clear the stored token; inactive, denied or
            // expired-credential errors propagate without touching the cookie or session.
            removeCrowdToken(request, response);
            throw e;
        }
    }

    Cookie buildCookie(String token) throws OperationFailedException {
        String cookieName = getCookieName();
        log.debug("Crowd token key: '{}', domain: '{}', isSecure: '{}'",
                cookieName, cookieConfig.getDomain(), cookieConfig.isSecure());

        Cookie responseCookie = new Cookie(cookieName, token);
        // Path "/" makes the cookie apply to every path on the host.
        responseCookie.setPath("/");

        String cookieDomain = cookieConfig.getDomain();
        // Blank and "localhost" domains leave the cookie host-only; a configured ".corp" is sent
        // as "corp".
        if (StringUtils.isNotBlank(cookieDomain) && !"localhost".equals(cookieDomain)) {
            // The cookie domain is set without a leading period (.)
            String fixedDomain = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
            responseCookie.setDomain(fixedDomain);
        }
        responseCookie.setSecure(cookieConfig.isSecure());
        // HttpOnly keeps the token out of reach of page scripts.
        responseCookie.setHttpOnly(true);

        return responseCookie;
    }

    private String getCookieName() throws OperationFailedException {
        // The cookie name comes from Crowd's cookie configuration first and from the client
        // property key second; with neither, no cookie can be built.
        if (cookieConfig != null && StringUtils.isNotBlank(cookieConfig.getName())) {
            return cookieConfig.getName();
        } else if (clientProperties != null && StringUtils.isNotBlank(clientProperties.getCookieTokenKey())) {
            return clientProperties.getCookieTokenKey();
        } else {
            throw new OperationFailedException("No cookie configuration available!");
        }
    }

    private List<ValidationFactor> getValidationFactors(final HttpServletRequest request) {
        final List<ValidationFactor> validationFactors = new ArrayList<>();

        // Only non-blank values become factors, so the list may be empty; login and validation
        // both build it here, so they always send the same kinds of factors.
        if (StringUtils.isNotBlank(request.getRemoteAddr())) {
            validationFactors.add(new ValidationFactor(ValidationFactor.REMOTE_ADDRESS, request.getRemoteAddr()));
        }

        if (StringUtils.isNotBlank(request.getHeader(X_FORWARDED_FOR))) {
            validationFactors.add(new ValidationFactor(X_FORWARDED_FOR, request.getHeader(X_FORWARDED_FOR)));
        }

        return validationFactors;
    }

    private void removeCrowdToken(HttpServletRequest request,
                                  HttpServletResponse response) throws OperationFailedException {
        // Invalidate the user session
        HttpSession session = request.getSession();
        session.removeAttribute(clientProperties.getSessionTokenKey());
        session.removeAttribute(clientProperties.getSessionLastValidation());
        // Remove the request attribute
        request.removeAttribute(cookieConfig.getName());

        // Remove the token form the browser by sending a cookie without value and 0 duration
        if (response != null) {
            // Building the deletion cookie through buildCookie gives it the same name, path and
            // domain as the stored one, which the browser needs in order to replace it; the empty
            // value and zero max age make it drop the cookie.
            Cookie cookie = buildCookie("");
            cookie.setMaxAge(0);
            cookie.setComment("Removing cookie at " + System.currentTimeMillis());
            response.addCookie(cookie);
        }
    }

    private UserAuthenticationContext getUserAuthenticationContexts(HttpServletRequest request, String name,
                                                                    String credentials) {
        // Credentials may be null, as in the passwordless path.
        PasswordCredential passwordCredentials = new PasswordCredential(credentials);
        List<ValidationFactor> validationFactors = getValidationFactors(request);
        return new UserAuthenticationContext(name, passwordCredentials,
                validationFactors.toArray(new ValidationFactor[0]), clientProperties.getApplicationName());
    }

    /**
     * Gets the SSO token from the cookies in the request.
     *
     * @param request The HTTP request.
     * @return The SSO token from the cookies in the request. Null if not found.
     */
    private String getTokenFromCookies(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        log.debug("Searching for token key: '{}' in cookies", cookieConfig.getName());
        if (cookies == null) {
            log.trace("No cookies are available");
            return null;
        }

        for (Cookie cookie : cookies) {
            log.trace("Cookie name: {}", cookie.getName());
            // Empty values are skipped, so a deletion cookie echoed back counts as no token; the
            // first non-empty cookie with the configured name wins.
            if (cookieConfig.getName().equals(cookie.getName()) &&
                    StringUtils.isNotEmpty(cookie.getValue())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Sends the SSO token to the browser in a cookie and saves it in the Session
     *
     * @param request  The servlet request object.
     * @param response The servlet response object, needed to write out cookies.
     * @param token    The SSO token to be used.
     */
    private void setUserToken(HttpServletRequest request, HttpServletResponse response,
                              String token) throws OperationFailedException {
        // Store the session validity in the user session
        HttpSession session = request.getSession();
        // This date is what isAuthenticated compares against the validation interval.
        session.setAttribute(clientProperties.getSessionLastValidation(), new Date());
        // Set the token in the request attribute
        request.setAttribute(cookieConfig.getName(), token);
        // Send the token to the browser in a cookie
        Cookie responseCookie = buildCookie(token);
        // Unlike removeCrowdToken, this needs a non-null response.
        response.addCookie(responseCookie);
    }

    public boolean isUseSso() {
        return useSso;
    }
}
