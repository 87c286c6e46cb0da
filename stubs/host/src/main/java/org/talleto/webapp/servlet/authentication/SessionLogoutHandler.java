// Stand-in for the server core: the local part of a logout, Spring Security's (the session is invalidated and the
// security context cleared).
package org.talleto.webapp.servlet.authentication;

import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Component;

@Component
public class SessionLogoutHandler extends SecurityContextLogoutHandler {
}
