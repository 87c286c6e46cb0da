// Stand-in for the server core: helpers of the authentication filters (the user a reverse proxy names).
package org.talleto.webapp.servlet.authentication;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.security.SecurityService;

public abstract class AuthenticationFilterUtils {

    /**
     * The user that the proxy names: the request's remote user when the variable is REMOTE_USER, else the request
     * header (or attribute) of that name.
     */
    public static String getRemoteUserName(SecurityService securityService, HttpServletRequest request) {
        String variable = securityService.getHttpSsoRemoteUserRequestVariable();
        String user = null;
        if ("REMOTE_USER".equals(variable)) {
            user = request.getRemoteUser();
        }
        if (StringUtils.isBlank(user)) {
            user = request.getHeader(variable);
        }
        if (StringUtils.isBlank(user) && request.getAttribute(variable) != null) {
            user = request.getAttribute(variable).toString();
        }
        return user;
    }

    /**
     * Whether the HTTP SSO filter takes the request: the server is proxied and the proxy names a user.
     */
    public static boolean isAcceptSsoFilter(HttpServletRequest request, SecurityService securityService) {
        return securityService.isHttpSsoProxied()
                && StringUtils.isNotBlank(getRemoteUserName(securityService, request));
    }
}
