// Stand-in for the server core: an add-on's part of a user's logout (e.g. ending an SSO session elsewhere).
package org.talleto.rest.common.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public interface ExternalLogoutHandler {

    void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication);
}
