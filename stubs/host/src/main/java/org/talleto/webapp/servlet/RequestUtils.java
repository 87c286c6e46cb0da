// Stand-in for the server core: the base URL of the request being served, for the web UI.
package org.talleto.webapp.servlet;

import org.talleto.request.RequestThreadLocal;

public abstract class RequestUtils {

    /**
     * The server's URL as the current request reached it (no trailing slash).
     */
    public static String getWicketServletContextUrl() {
        return RequestThreadLocal.getBaseUrl();
    }
}
