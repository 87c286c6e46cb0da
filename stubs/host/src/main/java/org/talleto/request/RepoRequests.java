// Stand-in for the server core: facts of the request being served on this thread.
package org.talleto.request;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.ArtifactoryHome;

public abstract class RepoRequests {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RepoRequests.class);
    private static final ThreadLocal<String> SERVLET_CONTEXT_URL = new ThreadLocal<>();

    /**
     * Notes a step of serving the request (in the log).
     */
    public static void logToContext(String message, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(args.length == 0 ? message : String.format(message, args));
        }
    }

    public static void setServletContextUrl(String url) {
        SERVLET_CONTEXT_URL.set(url);
    }

    /**
     * The URL the server is reached at: the current request's, else the urlBase setting.
     */
    public static String getServletContextUrl() {
        String url = SERVLET_CONTEXT_URL.get();
        if (StringUtils.isNotBlank(url)) {
            return url;
        }
        return ArtifactoryHome.get().getArtifactoryProperties().getProperty("urlBase", "http://127.0.0.1:8081");
    }

    /**
     * The servers the request being served came through (its X-Artifactory-Originated headers); a new set.
     */
    public static java.util.Set<String> getOriginatedHeaders() {
        java.util.Set<String> origins = new java.util.LinkedHashSet<>();
        javax.servlet.http.HttpServletRequest request = RequestThreadLocal.getRequest();
        if (request != null) {
            java.util.Enumeration<String> headers = request.getHeaders("X-Artifactory-Originated");
            while (headers != null && headers.hasMoreElements()) {
                origins.add(headers.nextElement());
            }
        }
        return origins;
    }
}
