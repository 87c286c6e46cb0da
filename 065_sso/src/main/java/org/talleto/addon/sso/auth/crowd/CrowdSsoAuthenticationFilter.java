package org.talleto.addon.sso.auth.crowd;

import com.atlassian.crowd.exception.InvalidTokenException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talleto.addon.sso.ArtifactoryCrowdClient;
import org.talleto.addon.sso.CrowdHttpAuthenticator;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 * Servlet-based authentication filter that extracts the Crowd SSO token and authenticates users maintaining
 * browser session data.
 */
public class CrowdSsoAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(CrowdSsoAuthenticationFilter.class);

    @Autowired
    private ArtifactoryCrowdClient artifactoryCrowdClient;

    /**
     * Delegates entirely to the Crowd client; the current authentication object is not consulted.
     */
    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        return artifactoryCrowdClient.requiresReauthentication(servletRequest);
    }

    /**
     * Accepts only when Crowd is available, SSO is enabled and the request carries an SSO token. A
     * "remember-me" cookie takes priority and makes this filter step aside.
     */
    @Override
    public boolean acceptFilter(ServletRequest request) {
        // If the client presented a remember-me cookie - don't invoke the filter
        Cookie[] cookies = ((HttpServletRequest) request).getCookies();
        // getCookies returns null when the request has no cookies, hence the null check.
        if (cookies != null && cookies.length > 0) {
            for (Cookie cookie : cookies) {
                if ("remember-me".equals(cookie.getName())) {
                    return false;
                }
            }
        }
        // The checks short-circuit in order, so the token lookup runs only when Crowd is available
        // and SSO is on.
        return artifactoryCrowdClient.isCrowdAvailable() &&
                artifactoryCrowdClient.getHttpAuthenticator().isUseSso() &&
                artifactoryCrowdClient.requestHasSsoToken((HttpServletRequest) request);
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        // No cache key; the authentication status is always checked through the Crowd client.
        return null;
    }

    /**
     * Returns the Crowd user name for the request. With no authenticator, or when the lookup
     * fails, it falls back to the cache key, which is null.
     */
    @Override
    public String getLoginIdentifier(ServletRequest request) {
        CrowdHttpAuthenticator httpAuthenticator = artifactoryCrowdClient.getHttpAuthenticator();

        try {
            return (httpAuthenticator != null) ?
                    httpAuthenticator.getUser((HttpServletRequest) request).getName() : getCacheKey(request);
        } catch (InvalidTokenException e) {
            // The cookie is invalid, but cannot be removed here since that requires modifying the response
            log.warn("Invalid Crowd cookie sent, removing it from the browser cache");
            log.debug("", e);
        } catch (Exception e) {
            // Any other failure is logged and swallowed, so this method never throws.
            log.error("Could not get login identifier", e);
        }
        return getCacheKey(request);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    /**
     * Attempts SSO authentication but never blocks the request. Failures are handled here and the
     * chain always continues.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // first try to SSO authenticate request
        try {
            // An invalid token ends the SSO session instead of only being logged.
            artifactoryCrowdClient.authenticateSsoRequest((HttpServletRequest) request, (HttpServletResponse) response);
        } catch (InvalidTokenException ite) {
            // The cookie is invalid, log off the SSO session
            artifactoryCrowdClient.logOffSso((HttpServletRequest) request, (HttpServletResponse) response);
        } catch (Exception e) {
            // Other failures are logged at info with the message only; the stack trace goes to
            // debug.
            log.info("Unable to authenticate Crowd SSO request: {}", e.getMessage());
            log.debug("Unable to authenticate Crowd SSO request: {}", e.getMessage(), e);
        }

        // ALWAYS continue up the filter chain (even if this filter does nothing)
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
