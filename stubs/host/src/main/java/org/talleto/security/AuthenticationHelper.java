// Stand-in for the server core: the authentication of the current request.
package org.talleto.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AuthenticationHelper {

    /**
     * The authentication of the current request, null when nobody is logged in.
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * The client address of the authentication's request (its web details, else the request being served).
     */
    public static String getRemoteAddress(Authentication authentication) {
        if (authentication.getDetails() instanceof org.springframework.security.web.authentication.WebAuthenticationDetails) {
            return ((org.springframework.security.web.authentication.WebAuthenticationDetails) authentication.getDetails())
                    .getRemoteAddress();
        }
        javax.servlet.http.HttpServletRequest request = org.talleto.request.RequestThreadLocal.getRequest();
        return request == null ? null : request.getRemoteAddr();
    }
}
