// Stand-in for the server core: helpers of its servlet filters over the HTTP request.
package org.talleto.webapp.servlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;

public abstract class RequestUtils {

    private RequestUtils() {
    }

    /**
     * The application context (one per process here).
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
     * Whether the request's path starts with the package endpoint (e.g. /api/nuget/).
     */
    public static boolean matchPkgEndpoint(HttpServletRequest request, String endpoint) {
        return getServletPathFromRequest(request).startsWith(endpoint);
    }

    public static boolean isBasicAuthHeaderPresent(HttpServletRequest request) {
        return StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), "Basic ");
    }

    /**
     * The user of the request's Basic credentials.
     */
    public static String extractUsernameFromRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return StringUtils.substringBefore(decoded, ":");
    }
}
