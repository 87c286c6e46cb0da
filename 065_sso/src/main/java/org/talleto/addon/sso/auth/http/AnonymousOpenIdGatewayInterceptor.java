package org.talleto.addon.sso.auth.http;

import javax.servlet.http.HttpServletRequest;

import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

/**
 * Lets the OpenID gateway's user info through: the route checks the gateway's own Bearer token.
 */
public class AnonymousOpenIdGatewayInterceptor implements AnonymousAuthenticationInterceptor {
    @Override
    public boolean accept(HttpServletRequest request) {
        return request.getRequestURI().endsWith("/gateway/openid/userinfo");
    }
}
