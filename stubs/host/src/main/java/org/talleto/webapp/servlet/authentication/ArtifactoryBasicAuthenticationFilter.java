// Stand-in for the server core: authentication from the Authorization header (Basic password, Bearer access token, or
// Bearer token of a client tool's OAuth login; another Bearer token passes unauthenticated where an
// AnonymousAuthenticationInterceptor takes the request).
package org.talleto.webapp.servlet.authentication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.security.AuthenticationHolder;
import org.talleto.security.SecurityServiceImpl;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;

@Component
public class ArtifactoryBasicAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    @Override
    public boolean acceptFilter(ServletRequest request) {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        return StringUtils.startsWithIgnoreCase(header, "Basic ") || StringUtils.startsWithIgnoreCase(header, "Bearer ");
    }

    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication previousAuthentication) {
        return true;
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        return ((HttpServletRequest) request).getHeader("Authorization");
    }

    /**
     * The user name of a Basic header, else the header.
     */
    @Override
    public String getLoginIdentifier(ServletRequest request) {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        return StringUtils.startsWithIgnoreCase(header, "Basic ") ? StringUtils.substringBefore(decode(header), ":")
                : header;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        SecurityServiceImpl security = ContextHelper.get().beanForType(SecurityServiceImpl.class);
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        try {
            if (StringUtils.startsWithIgnoreCase(header, "Basic ")) {
                String decoded = decode(header);
                int colon = decoded.indexOf(':');
                String user = colon < 0 ? decoded : decoded.substring(0, colon);
                String password = colon < 0 ? "" : decoded.substring(colon + 1);
                SecurityContextHolder.getContext().setAuthentication(
                        security.authenticate(new UsernamePasswordAuthenticationToken(user, password)));
                AuthenticationHolder.setUsername(user);
            } else if (StringUtils.startsWithIgnoreCase(header, "Bearer ")) {
                String token = header.substring(7).trim();
                org.talleto.security.UserInfo propsUser = security.findUserByProperty("basictoken", token, true);
                if (propsUser != null) {
                    // a token an OAuth provider gave a client tool's login, kept as the user's "basictoken" property
                    org.springframework.security.core.userdetails.UserDetails details =
                            security.userDetails(propsUser.getUsername());
                    Authentication props = new org.talleto.security.props.auth.PropsAuthenticationToken(details,
                            "basictoken", token, details.getAuthorities());
                    props.setAuthenticated(true);
                    SecurityContextHolder.getContext().setAuthentication(props);
                    AuthenticationHolder.setUsername(propsUser.getUsername());
                    chain.doFilter(request, response);
                    return;
                }
                String user = ContextHelper.get().beanForType(AccessService.class).extractSubjectUsername(token);
                SecurityContextHolder.getContext().setAuthentication(
                        new AccessTokenAuthentication(token, security.userDetails(user)));
                AuthenticationHolder.setUsername(user);
            }
        } catch (BadCredentialsException | IllegalArgumentException e) {
            SecurityContextHolder.clearContext();
            AuthenticationHolder.clear();
            if (StringUtils.startsWithIgnoreCase(header, "Bearer ")
                    && org.talleto.webapp.servlet.AccessFilter.interceptorAccepts((HttpServletRequest) request)) {
                // a token the core does not own, on a request that an add-on authenticates itself
                chain.doFilter(request, response);
                return;
            }
            ((HttpServletResponse) response).sendError(401, "Bad credentials");
            return;
        }
        chain.doFilter(request, response);
    }

    private static String decode(String basicHeader) {
        return new String(Base64.getDecoder().decode(basicHeader.substring(6).trim()), StandardCharsets.UTF_8);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
