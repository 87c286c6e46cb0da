// Stand-in for the server core: the HTTP request being served on this thread (set by the access filter), and the
// base URL the server is reached at through it.
package org.talleto.request;

import javax.servlet.http.HttpServletRequest;

import org.talleto.util.HttpUtils;

public abstract class RequestThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static void set(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static void clear() {
        REQUEST.remove();
    }

    /**
     * The request being served, null outside one.
     */
    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /**
     * The URL the request reached the server at (scheme, host, port, context path), null outside a request.
     */
    public static String getBaseUrl() {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : HttpUtils.getServletContextUrl(request);
    }
}
