package org.talleto.addon.sso.auth.http;

import javax.servlet.http.HttpServletRequest;

import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

/**
 * Allows anonymous access to the SAML login response.
 */
public class AnonymousSamlLoginInterceptor implements AnonymousAuthenticationInterceptor {
    @Override
    public boolean accept(HttpServletRequest request) {
        // Substring match on the URI, so any path containing "saml/loginResponse" is let through
        // anonymously.
        return request.getRequestURI().contains("saml/loginResponse");
    }
}
