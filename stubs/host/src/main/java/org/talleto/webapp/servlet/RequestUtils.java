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
     * The server's URL as the current request reached it (no trailing slash).
     */
    public static String getWicketServletContextUrl() {
        return RequestThreadLocal.getBaseUrl();
    }
}
