// Stand-in for the server core: asks an anonymous client that wants to be asked (header X-Force-Authentication: true)
// for its credentials, with a 401 Basic challenge, instead of serving it anonymously.
package org.talleto.webapp.servlet.authentication;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public abstract class OssForceAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    @Override
    public boolean acceptFilter(ServletRequest request) {
        HttpServletRequest http = (HttpServletRequest) request;
        return http.getHeader("Authorization") == null
                && Boolean.parseBoolean(http.getHeader("X-Force-Authentication"));
    }

    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        return false;
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        return null;
    }

    @Override
    public String getLoginIdentifier(ServletRequest request) {
        return null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"");
        ((HttpServletResponse) response).sendError(401, "Authentication is required");
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
