// Stand-in for the server core: keeps a request's authentication in its HTTP session.
package org.talleto.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;

public abstract class SessionUtils {

    public static final String AUTHENTICATION_KEY = "talleto:authentication";

    /**
     * Keeps the authentication in the request's session (made when missing, if asked to).
     */
    public static boolean setAuthentication(HttpServletRequest request, Authentication authentication,
            boolean createSessionIfNeeded) {
        HttpSession session = request.getSession(createSessionIfNeeded);
        if (session == null) {
            return false;
        }
        session.setAttribute(AUTHENTICATION_KEY, authentication);
        return true;
    }
}
