// Stand-in for the server core: an authentication filter of a package format, asked by the core's access filter
// before its own (Basic or Bearer) authentication; the first that accepts a request authenticates it.
package org.talleto.webapp.servlet.authentication;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;

import org.springframework.security.core.Authentication;

public interface ArtifactoryAuthenticationFilter extends Filter {

    boolean acceptFilter(ServletRequest request);

    boolean requiresReAuthentication(ServletRequest request, Authentication authentication);

    String getCacheKey(ServletRequest request);

    String getLoginIdentifier(ServletRequest servletRequest);
}
