// Stand-in for the server core: tells the web UI's own REST requests from the others.
package org.talleto.util;

import javax.servlet.http.HttpServletRequest;

public abstract class UiRequestUtils {

    public static boolean isUiRestRequest(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith("/ui/");
    }
}
