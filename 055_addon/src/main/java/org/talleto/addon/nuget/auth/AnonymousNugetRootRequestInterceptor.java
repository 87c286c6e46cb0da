/*
 * Decides whether a request may be handled anonymously. It accepts only GET requests from a NuGet
 * client under /api/nuget/ whose repository, taken from the last path element, allows anonymous
 * root GETs. The request must also carry either no basic auth header or basic auth for the user
 * anonymous. Any exception during the checks turns into a rejection.
 */
package org.talleto.addon.nuget.auth;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetAuthUtil;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnonymousNugetRootRequestInterceptor implements AnonymousAuthenticationInterceptor {
    private final static Logger log = LoggerFactory.getLogger(AnonymousNugetRootRequestInterceptor.class);

    @Override
    public boolean accept(HttpServletRequest request) {
        return isNuGetAnonymousRootRequest(request);
    }

    /**
     * This function checks whether request is an anonymous GET request from nuget to a repository root
     * that allows anonymous root requests.
     */
    private boolean isNuGetAnonymousRootRequest(HttpServletRequest request) {
        try {
            String userAgentHeader = request.getHeader("User-Agent");
            // The checks short-circuit in order, so a missing User-Agent returns false before
            // toLowerCase is called. extractUsernameFromRequest runs only when a basic auth header
            // is present. The user agent match ignores case, so a value containing 'NuGet' passes.
            return NuGetAuthUtil.repoAllowsAnonymousRootGet(PathUtils.getLastPathElement(request.getPathInfo()))
                    && userAgentHeader != null && userAgentHeader.toLowerCase().contains("nuget")
                    && request.getMethod().equals("GET")
                    && StringUtils.startsWith(RequestUtils.getServletPathFromRequest(request), "/api/nuget/")
                    && (!RequestUtils.isBasicAuthHeaderPresent(request) || RequestUtils.extractUsernameFromRequest(request).equalsIgnoreCase("anonymous"));
        } catch (Exception e) {
            // Any failure in the checks is logged only at debug level, and the request is then not
            // treated as anonymous.
            log.debug("Caught exception: ",e);
            return false;
        }
    }

}
