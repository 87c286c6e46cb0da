package org.talleto.addon.sso.auth.http;

import javax.servlet.http.HttpServletRequest;

import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

/**
 * Allows anonymous access to the SAML logout gateway.
 */
public class AnonymousSamlGatewayInterceptor implements AnonymousAuthenticationInterceptor {
    @Override
    public boolean accept(HttpServletRequest request) {
        // Exact match on the decoded path within the REST servlet (served at the root and under /api),
        // so only the logout gateway itself is let through anonymously.
        return "/gateway/saml/logout".equals(request.getPathInfo());
    }
}
