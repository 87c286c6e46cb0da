// Stand-in for the server core: the HTTP response of the request being served on this thread (set by the access
// filter).
package org.talleto.response;

import javax.servlet.http.HttpServletResponse;

public abstract class ResponseThreadLocal {

    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static void set(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    public static void clear() {
        RESPONSE.remove();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }
}
