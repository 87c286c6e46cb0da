// Stand-in for the server core: helpers of the servlet layer for the authentication filters, and the base URL of the
// request being served, for the web UI.
package org.talleto.webapp.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.request.RequestThreadLocal;

public abstract class RequestUtils {

    /**
     * Whether the request's path (after the context path) is under the endpoint (e.g. "/api/vagrant/").
     */
    public static boolean matchPkgEndpoint(HttpServletRequest request, String endpoint) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith(endpoint);
    }

    public static boolean isBasicAuthHeaderPresent(HttpServletRequest request) {
        return StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), "Basic ");
    }

    /**
     * The application context the servlet context runs in.
     */
    public static ArtifactoryContext getArtifactoryContext(ServletContext servletContext) {
        return ContextHelper.get();
    }

    /**
     * The request's path in the application (servlet path and path info), e.g. /api/nuget/nuget-local/.
     */
    public static String getServletPathFromRequest(HttpServletRequest request) {
        return StringUtils.defaultString(request.getServletPath()) + StringUtils.defaultString(request.getPathInfo());
    }

    /**
     * The user of the request's Basic credentials.
     */
    public static String extractUsernameFromRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        String decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()),
                java.nio.charset.StandardCharsets.UTF_8);
        return StringUtils.substringBefore(decoded, ":");
    }

    /**
     * The server's URL as the current request reached it (no trailing slash).
     */
    public static String getWicketServletContextUrl() {
        if (RequestThreadLocal.getBaseUrl() == null && org.apache.wicket.request.cycle.RequestCycle.get() != null) {
            return org.talleto.util.HttpUtils.getServletContextUrl(
                    org.talleto.common.wicket.util.WicketUtils.getHttpServletRequest());
        }
        return RequestThreadLocal.getBaseUrl();
    }

    /**
     * The token of the request's "Authorization: Bearer" header, if any.
     */
    public static java.util.Optional<String> getBearerAuthenticationValue(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? java.util.Optional.of(header.substring(7).trim())
                : java.util.Optional.empty();
    }

    /**
     * The (Base64) credentials of the request's "Authorization: Basic" header, if any.
     */
    public static java.util.Optional<String> getBasicAuthorization(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Basic ") ? java.util.Optional.of(header.substring(6).trim())
                : java.util.Optional.empty();
    }
}
