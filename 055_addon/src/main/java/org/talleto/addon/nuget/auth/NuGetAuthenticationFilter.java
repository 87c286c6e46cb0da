/*
 * Authenticates NuGet endpoint requests by delegating to the basic authentication filter bean that
 * init looks up from the application context. Before delegating, it rewrites an X-NuGet-ApiKey
 * header into a Basic Authorization value. A key holding plain user:password text is
 * Base64-encoded; a key without a colon is used as already encoded. acceptFilter,
 * requiresReAuthentication, getCacheKey and getLoginIdentifier all parse the key the same way, so
 * they agree on which credentials a request carries. init must run before doFilter or
 * getLoginIdentifier, because both use basicFilter.
 */
package org.talleto.addon.nuget.auth;

import com.google.common.base.Charsets;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.security.SimpleUser;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.webapp.servlet.authentication.ArtifactoryBasicAuthenticationFilter;
import org.springframework.security.core.Authentication;

/**
 * Supports both the X-NuGet-ApiKey header and the standard Authorization header for NuGet requests.
 * The X-NuGet-ApiKey header is translated to a basic Authorization header and the request is passed along
 * to the ArtifactoryBasicAuthenticationFilter.
 */
public class NuGetAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    /**
     * Set only by init; it stays null until then.
     */
    private ArtifactoryBasicAuthenticationFilter basicFilter;
    private static final String AUTHORIZATION = "Authorization";
    private static final String NUGET_URI = "/api/nuget/";

    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        // Re-authentication is needed only when the API key names a user other than the one
        // already authenticated. Without a usable API key, the current authentication is kept.
        String nuGetAuthPrincipal = getCurrentNuGetAuthPrincipal((HttpServletRequest) request);
        if (StringUtils.isBlank(nuGetAuthPrincipal)) {
            return false;
        }
        Object principal = authentication.getPrincipal();
        // The cast requires the principal to be a SimpleUser. Usernames are compared
        // case-sensitively, so an API key for 'Admin' against a session for 'admin' forces
        // re-authentication.
        return principal != null && !(((SimpleUser) principal).getUsername()).equals(nuGetAuthPrincipal);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        ServletContext servletContext = filterConfig.getServletContext();
        ArtifactoryContext context = RequestUtils.getArtifactoryContext(servletContext);
        basicFilter = context.beanForType(ArtifactoryBasicAuthenticationFilter.class);
    }

    @Override
    public boolean acceptFilter(ServletRequest request) {
        boolean isEndPointMatches = RequestUtils.matchPkgEndpoint((HttpServletRequest) request, NUGET_URI);
        // Only requests to the NuGet endpoint pass. They must carry either an API key with a user
        // part or an Authorization header. An encoded key that does not decode to user:password
        // yields no principal, so it is not enough on its own.
        return isEndPointMatches && (StringUtils.isNotBlank(getCurrentNuGetAuthPrincipal((HttpServletRequest) request))
                || ((HttpServletRequest) request).getHeader(AUTHORIZATION) != null);
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        // An API key, once turned into a Basic value, takes precedence over any Authorization
        // header as the cache key. With neither header present, the key is null.
        return getBasicAuthStringFromApiKey(request) != null ? getBasicAuthStringFromApiKey(request) : ((HttpServletRequest) request).getHeader(AUTHORIZATION);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest effectiveRequest = (HttpServletRequest) request;
        final String newBasicAuthValue = getBasicAuthStringFromApiKey(request);
        if (newBasicAuthValue != null) {
            // Only getHeader is overridden, so only code that reads Authorization through
            // getHeader sees the rewritten value; every other header passes through unchanged.
            effectiveRequest = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getHeader(String name) {
                    if (AUTHORIZATION.equals(name)) {
                        return newBasicAuthValue;
                    }
                    return super.getHeader(name);
                }
            };
        }
        // Delegation to the basic filter happens whether or not the header was rewritten.
        basicFilter.doFilter(effectiveRequest, response, chain);
    }

    @Override
    public String getLoginIdentifier(ServletRequest servletRequest) {
        // Here an existing Authorization header wins, unlike getCacheKey, where the API key wins.
        if (((HttpServletRequest) servletRequest).getHeader(AUTHORIZATION) != null) {
            return basicFilter.getLoginIdentifier(servletRequest);
        }
        String basicAuthValue = getBasicAuthStringFromApiKey((HttpServletRequest) servletRequest);
        // When the API key is blank, the fallback getCacheKey finds neither an API key nor an
        // Authorization header, so null is returned.
        return  !StringUtils.isBlank(basicAuthValue) ? basicAuthValue : getCacheKey(servletRequest);
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the user part of the API key: the text before the first colon of the raw key or,
     * when the raw key has no colon, of its Base64 decoding. For example, 'bob:secret' gives
     * 'bob'. A decoding without a colon, or a blank key, gives null.
     */
    private String getCurrentNuGetAuthPrincipal(HttpServletRequest request) {
        String apiKey = request.getHeader("X-NuGet-ApiKey");
        if (StringUtils.isNotBlank(apiKey)) {
            if (apiKey.contains(":")) {
                // non-encoded complete API Key
                return StringUtils.substringBefore(apiKey, ":");
            } else {
                // encoded complete API Key
                String decodedAuthHeaderValue = new String(Base64.decodeBase64(apiKey), Charsets.UTF_8);
                if (decodedAuthHeaderValue.contains(":")) {
                    return StringUtils.substringBefore(decodedAuthHeaderValue, ":");
                }
            }
        }
        return null;
    }

    /**
     * A key containing a colon is treated as plain user:password and Base64-encoded from UTF-8
     * bytes. Any other key is appended unchanged as already encoded. A blank or missing key yields
     * null.
     */
    private String getBasicAuthStringFromApiKey(ServletRequest request) {
        String apiKey = ((HttpServletRequest) request).getHeader("X-NuGet-ApiKey");
        if (StringUtils.isNotBlank(apiKey)) {
            StringBuilder basicAuthBuilder = new StringBuilder("Basic ");
            if (apiKey.contains(":")) {
                basicAuthBuilder.append(new String(Base64.encodeBase64(apiKey.getBytes(Charsets.UTF_8)), Charsets.UTF_8));
            } else {
                basicAuthBuilder.append(apiKey);
            }
            return basicAuthBuilder.toString();
        }
        return null;
    }
}
