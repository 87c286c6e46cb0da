// Stand-in for the server core: authenticates each HTTP request from its Authorization header (Basic user and
// password, or Bearer access token) into the security context and AuthenticationHolder; without one, anonymous.
package org.talleto.webapp.servlet;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.request.RepoRequests;
import org.talleto.request.RequestThreadLocal;
import org.talleto.security.AuthenticationHolder;
import org.talleto.security.SecurityServiceImpl;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AccessFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        SecurityServiceImpl security = ContextHelper.get().beanForType(SecurityServiceImpl.class);
        String header = request.getHeader("Authorization");
        try {
            RepoRequests.setServletContextUrl(request.getScheme() + "://" + request.getServerName() + ":"
                    + request.getServerPort() + request.getContextPath());
            RequestThreadLocal.set(request);
            if (StringUtils.startsWithIgnoreCase(header, "Basic ")) {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                String user = colon < 0 ? decoded : decoded.substring(0, colon);
                String password = colon < 0 ? "" : decoded.substring(colon + 1);
                SecurityContextHolder.getContext().setAuthentication(
                        security.authenticate(new UsernamePasswordAuthenticationToken(user, password)));
                AuthenticationHolder.setUsername(user);
            } else if (StringUtils.startsWithIgnoreCase(header, "Bearer ")) {
                String token = header.substring(7).trim();
                String user = ContextHelper.get().beanForType(AccessService.class).extractSubjectUsername(token);
                SecurityContextHolder.getContext().setAuthentication(
                        new AccessTokenAuthentication(token, security.userDetails(user)));
                AuthenticationHolder.setUsername(user);
            }
        } catch (BadCredentialsException | IllegalArgumentException e) {
            SecurityContextHolder.clearContext();
            AuthenticationHolder.clear();
            ((HttpServletResponse) resp).sendError(401, "Bad credentials");
            return;
        }
        try {
            chain.doFilter(req, resp);
        } finally {
            SecurityContextHolder.clearContext();
            AuthenticationHolder.clear();
            RepoRequests.setServletContextUrl(null);
            RequestThreadLocal.clear();
        }
    }

    @Override
    public void destroy() {
    }
}
