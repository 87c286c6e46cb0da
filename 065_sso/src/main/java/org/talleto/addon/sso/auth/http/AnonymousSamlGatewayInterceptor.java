package org.talleto.addon.sso.auth.http;

import javax.servlet.http.HttpServletRequest;

import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

/**
 * Allows anonymous access to the SAML logout gateway.
 */
public class AnonymousSamlGatewayInterceptor implements AnonymousAuthenticationInterceptor {
    @Override
    public boolean accept(HttpServletRequest request) {
        // Substring match on the URI, so any path containing "gateway/saml/logout" is let through
        // anonymously.
        return request.getRequestURI().contains("gateway/saml/logout");
    }
}
