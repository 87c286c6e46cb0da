/*
 * Authenticates requests forwarded between HA nodes that carry the HA security token header.
 * acceptFilter and requiresReAuthentication both key on that header being present, so such
 * requests are claimed by this filter and re-authenticated every time. doFilter verifies a
 * non-blank token through the propagation service and, when valid, installs either a delegating
 * token for the originating user (UI deploy events) or a system token, in both the session and the
 * security context. The chain continues in every case, authenticated or not. getCacheKey and
 * getLoginIdentifier derive keys from the same headers.
 */
package org.talleto.addon.ha.rest;

import com.google.common.base.Joiner;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.ha.propagate.HaPropagationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.security.AccessLogger;
import org.talleto.security.HaSystemAuthenticationToken;
import org.talleto.security.HaUserDelegatingAuthenticationToken;
import org.talleto.security.UserInfo;
import org.talleto.util.SessionUtils;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Filters incoming requests for artifactory HA propagation rest headers. If exists, attempt to authenticate the HA propagation header and
 * sign the request with the requesting authentication
 *
 */
public class HaRestAuthenticationFilter implements ArtifactoryAuthenticationFilter {
    private static final Logger log = LoggerFactory.getLogger(HaRestAuthenticationFilter.class);

    /**
     * Used only to resolve the originating user for UI deploy events.
     */
    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private HaPropagationService haPropagationService;

    public boolean acceptFilter(ServletRequest sRequest) {
        return isHaRestPropagationRequest((HttpServletRequest) sRequest);
    }

    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        //Always re-authenticate HA HTTP requests regardless of previous authentication
        return isHaRestPropagationRequest((HttpServletRequest) request);
    }

    /**
     * Presence alone counts, so an empty header value is accepted here even though doFilter then
     * skips it as blank.
     */
    private boolean isHaRestPropagationRequest(HttpServletRequest request) {
        String securityHeader = request.getHeader("X-Artifactory-HA-Security-Token");
        return securityHeader != null;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest sRequest, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) sRequest;

        String requestSecurityToken = request.getHeader("X-Artifactory-HA-Security-Token");
        String originatedServer = request.getHeader("X-Artifactory-HA-Originated-ServerId");
        String originatedUsername = request.getHeader("X-Artifactory-HA-Originated-Username");

        // A blank token leaves the request without authentication from this filter; it still
        // proceeds down the chain.
        if (StringUtils.isNotBlank(requestSecurityToken)) {
            boolean valid = haPropagationService.verifyHaPropagationToken(requestSecurityToken);
            if (valid) {
                setRequestAuthentication(request, originatedServer, originatedUsername);
            } else {
                // An invalid token gets no error response here; the request continues
                // unauthenticated and later security decides.
                log.error("Error authenticating HA rest request from {}@{}", originatedUsername, originatedServer);
            }
        }

        chain.doFilter(sRequest, response);
    }

    private void setRequestAuthentication(HttpServletRequest request, String originatedServer,
            String originatedUsername) {
        Authentication authentication;
        if (isUiDeployEvent(request)) {
            try {
                // An unknown user raises UsernameNotFoundException; the return in the catch then
                // leaves no authentication set at all.
                UserInfo user = userGroupService.findUser(originatedUsername);
                authentication = new HaUserDelegatingAuthenticationToken(user);
                AccessLogger.approved(
                        String.format("UI Deploy request propagated from %s is being performed as user: '%s'",
                                originatedServer, originatedUsername));
            } catch (UsernameNotFoundException unf) {
                log.debug("", unf);
                log.warn("HA Propagation request for UI upload with non existing user: '{}' at {}, aborting",
                        originatedUsername, originatedServer);
                return;
            }
        } else {
            authentication = new HaSystemAuthenticationToken();
        }
        // The session is updated before the thread's security context, so later requests in the
        // same session also see the HA authentication.
        SessionUtils.setAuthentication(request, authentication, false);
        SecurityContextHolder.getContext().setAuthentication(authentication);
        log.debug("Authenticated HA rest request from {}@{}", originatedUsername, originatedServer);
    }

    private boolean isUiDeployEvent(HttpServletRequest request) {
        // Both conditions are required: the URI must end with the deploy path and the HA event
        // header must equal "uiDeploy" exactly.
        return request.getRequestURI().endsWith("ui/artifact/deploy") &&
                "uiDeploy".equals(request.getHeader("X-Artifactory-HA-Event"));
    }

    /**
     * For token "t", server "s1", user "bob" on a UI deploy this returns "t_s1_bob_UIRequest";
     * Guava's Joiner without useForNull throws NullPointerException if any of the three headers is
     * missing.
     */
    public String getCacheKey(ServletRequest request) {
        String token = ((HttpServletRequest) request).getHeader("X-Artifactory-HA-Security-Token");
        String userName = ((HttpServletRequest) request).getHeader("X-Artifactory-HA-Originated-Username");
        String originatedServer = ((HttpServletRequest) request).getHeader("X-Artifactory-HA-Originated-ServerId");
        String requestType;
        if (isUiDeployEvent((HttpServletRequest) request)) {
            requestType = "UIRequest";
        } else {
            requestType = "SystemRequest";
        }
        return Joiner.on("_").join(token, originatedServer, userName, requestType);
    }

    /**
     * A non-blank token alone identifies the login; otherwise the composite cache key is used.
     */
    public String getLoginIdentifier(ServletRequest servletRequest) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String requestSecurityToken = request.getHeader("X-Artifactory-HA-Security-Token");
        if (!StringUtils.isBlank(requestSecurityToken)) {
            return requestSecurityToken;
        } else {
            return getCacheKey(servletRequest);
        }
    }

    public void destroy() {
    }
}
