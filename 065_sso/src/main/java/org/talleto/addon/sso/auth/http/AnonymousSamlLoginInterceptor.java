package org.talleto.addon.sso.auth.http;

import javax.servlet.http.HttpServletRequest;

import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

/**
 * Allows anonymous access to the SAML login response.
 */
public class AnonymousSamlLoginInterceptor implements AnonymousAuthenticationInterceptor {
    @Override
    public boolean accept(HttpServletRequest request) {
        // Match on the decoded path without path parameters, so only a path ending in
        // "/saml/loginResponse" is let through anonymously.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        return path.endsWith("/saml/loginResponse");
    }
}
