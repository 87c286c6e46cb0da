package org.talleto.addon.vagrant.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.security.SimpleUser;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.webapp.servlet.authentication.ArtifactoryBasicAuthenticationFilter;
import org.springframework.security.core.Authentication;

/**
 * Filter that allows REST calls to be authenticated by passing a token on the request.
 * The token is turned into a basic authorization header and the request is handed to the basic authentication filter.
 */
public class VagrantAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    private static final String VAGRANT_URI = "/api/vagrant/";
    private ArtifactoryBasicAuthenticationFilter basicFilter;

    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication previousAuthentication) {
        //We need to re-authenticate if we see an access_token query param which user does not equal to the current
        // token authenticated user
        String accessToken = getAccessToken((HttpServletRequest) request);
        // With no token in the request, the earlier authentication stands.
        if (StringUtils.isBlank(accessToken)) {
            return false;
        }

        Object principal = previousAuthentication.getPrincipal();
        if (principal == null) {
            return false;
        }
        // The principal is cast to SimpleUser, so any other principal type throws
        // ClassCastException here.
        String currentUser = ((SimpleUser) principal).getUsername();
        return !currentUser.equals(accessToken);
    }

    @Override
    public boolean acceptFilter(ServletRequest request) {
        // Handles only requests under /api/vagrant/ that carry a token or an Authorization header.
        // All other requests are not accepted by this filter.
        boolean isVagrantReq = RequestUtils.matchPkgEndpoint(
                (HttpServletRequest) request, VAGRANT_URI);

        //If it is a Vagrant request with an access token OR one with the Authorization header
        return (isVagrantReq && (StringUtils.isNotBlank(getAccessToken((HttpServletRequest) request)) ||
                ((HttpServletRequest) request).getHeader( "Authorization" ) != null));
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        //Cache key is the token if present, otherwise the Authorization header
        return getAccessToken((HttpServletRequest) request) != null ? getAccessToken((HttpServletRequest) request) :
                ((HttpServletRequest) request).getHeader( "Authorization" );
    }

    @Override
    public String getLoginIdentifier(ServletRequest request) {
        //If an Authorization header is present, let the basic filter resolve the identifier
        if(((HttpServletRequest) request).getHeader( "Authorization" ) != null){
            // Header-based requests are identified exactly as a plain basic login would be.
            return basicFilter.getLoginIdentifier(request);
        }
        //Otherwise, use the token
        String apiKey = getAccessToken((HttpServletRequest) request);
        return  StringUtils.isNotBlank(apiKey) ? apiKey : getCacheKey(request);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext servletContext = filterConfig.getServletContext();
        ArtifactoryContext context = RequestUtils.
                getArtifactoryContext(servletContext);

        // The basic filter is looked up once here. doFilter and getLoginIdentifier depend on init
        // having run first.
        basicFilter = context.beanForType(ArtifactoryBasicAuthenticationFilter.class);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ServletRequest effectiveRequest = request;
        String apiKey = getAccessToken((HttpServletRequest) request);
        // The token is sent as the Basic credential itself, so it must already be base64 of
        // user:password, as the /auth endpoint returns.
        if (StringUtils.isNotBlank(apiKey)) {
            final String newBasicAuthValue = "Basic " + apiKey;
            effectiveRequest = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getHeader(String name) {
                    if ("Authorization".equals(name)) {
                        return newBasicAuthValue;
                    }
                    return super.getHeader(name);
                }
            };
        }
        // Both token and header requests end in the basic filter. Without a token, the original
        // request passes through unchanged.
        basicFilter.doFilter(effectiveRequest, response, chain);
    }

    @Override
    public void destroy() {
        //Nothing to destroy
    }

    /**
     * Returns the access_token query parameter only when the request has no basic Authorization
     * header. A blank parameter yields null, so a basic header always takes precedence over the
     * token.
     */
    private String getAccessToken(HttpServletRequest request) {
        if (!RequestUtils.isBasicAuthHeaderPresent(request)) {
            //No auth header, use the token if it is set
            String token = request.getParameter("access_token");
            if(StringUtils.isNotBlank(token)){
               return token;
            }
        }
        return null;
    }
}
