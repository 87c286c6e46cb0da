// Stand-in for the server core: its Basic authentication (the access filter's), for the format filters that hand a
// request on with Basic credentials.
package org.talleto.webapp.servlet.authentication;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.talleto.webapp.servlet.AccessFilter;

@Component
public class ArtifactoryBasicAuthenticationFilter {

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        new AccessFilter().authenticate(request, response, chain);
    }

    /**
     * The Authorization header.
     */
    public String getLoginIdentifier(ServletRequest servletRequest) {
        return ((HttpServletRequest) servletRequest).getHeader("Authorization");
    }
}
