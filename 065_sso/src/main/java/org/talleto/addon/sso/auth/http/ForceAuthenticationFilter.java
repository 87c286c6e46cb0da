/*
 * Narrows the base force-authentication filter so it does not apply when the Crowd SSO filter
 * would accept the request. The Crowd filter is injected through a setter and asked again on each
 * call.
 */
package org.talleto.addon.sso.auth.http;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.talleto.addon.sso.auth.crowd.CrowdSsoAuthenticationFilter;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.servlet.authentication.OssForceAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Force authentication servlet filter that is not applied to requests accepted by the Crowd SSO filter.
 */
public class ForceAuthenticationFilter extends OssForceAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(ForceAuthenticationFilter.class);

    private CrowdSsoAuthenticationFilter crowdSsoAuthenticationFilter;

    @Autowired
    public void setCrowdSsoAuthenticationFilter(CrowdSsoAuthenticationFilter crowdSsoAuthenticationFilter) {
        this.crowdSsoAuthenticationFilter = crowdSsoAuthenticationFilter;
    }

    @Override
    public boolean acceptFilter(ServletRequest request) {
        boolean noCrowdCookie = !crowdSsoAuthenticationFilter.acceptFilter(request);

        String path = RequestUtils.getServletPathFromRequest((HttpServletRequest) request);
        log.trace("[{}] noCrowdCookie: {}", path, noCrowdCookie);

        // Both checks must pass. A request with no remember-me cookie, with Crowd available, SSO
        // enabled and a Crowd SSO token present is left to the Crowd filter instead of being
        // forced here.
        return super.acceptFilter(request) && noCrowdCookie;
    }
}
