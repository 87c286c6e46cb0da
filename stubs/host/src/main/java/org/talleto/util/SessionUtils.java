// Stand-in for the server core: keeps an authentication in the HTTP session (the UI's or the REST clients').
package org.talleto.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;

public abstract class SessionUtils {

    public static final String AUTHENTICATION_KEY = "talleto:authentication";
    public static final String UI_AUTHENTICATION_KEY = "talleto:ui-authentication";

    public static void setAuthentication(HttpServletRequest request, Authentication authentication, boolean ui) {
        request.getSession(true).setAttribute(ui ? UI_AUTHENTICATION_KEY : AUTHENTICATION_KEY, authentication);
    }

    /**
     * The authentication kept in the request's session (the UI's when there is no other), null without one.
     */
    public static Authentication getAuthentication(HttpServletRequest request) {
        javax.servlet.http.HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        Authentication authentication = (Authentication) session.getAttribute(AUTHENTICATION_KEY);
        return authentication != null ? authentication : (Authentication) session.getAttribute(UI_AUTHENTICATION_KEY);
    }
}
