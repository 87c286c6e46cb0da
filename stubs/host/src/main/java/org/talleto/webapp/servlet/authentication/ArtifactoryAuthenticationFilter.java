// Stand-in for the server core: an add-on's authentication filter, handed the requests it accepts by AccessFilter.
package org.talleto.webapp.servlet.authentication;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;

import org.springframework.security.core.Authentication;

public interface ArtifactoryAuthenticationFilter extends Filter {

    /**
     * Whether this filter authenticates the request.
     */
    boolean acceptFilter(ServletRequest request);

    /**
     * Whether a request that carries an earlier authentication must be authenticated again.
     */
    boolean requiresReAuthentication(ServletRequest request, Authentication previousAuthentication);

    /**
     * The key the request's authentication is kept under.
     */
    String getCacheKey(ServletRequest request);

    /**
     * Who tries to log in, for the record of failed logins.
     */
    String getLoginIdentifier(ServletRequest request);
}
