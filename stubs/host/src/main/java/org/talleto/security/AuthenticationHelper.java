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
}
