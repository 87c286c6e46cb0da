// Stand-in for the server core: authenticates each HTTP request with the first authentication filter that accepts it
// (the add-ons' ArtifactoryAuthenticationFilter beans, then ArtifactoryBasicAuthenticationFilter: Basic user and
// password, or Bearer access token, from the Authorization header); without one, as the user of its HTTP session when
// the session holds an authentication (e.g. of an SSO login), else anonymous (when anonymous access is off, only if an
// AnonymousAuthenticationInterceptor bean accepts the request; such a request's Bearer token that the core does not
// own goes on to the route unauthenticated).
package org.talleto.webapp.servlet;

import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.request.RepoRequests;
import org.talleto.request.RequestThreadLocal;
import org.talleto.security.AuthenticationHolder;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.webapp.servlet.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccessFilter implements Filter {

    private final List<ArtifactoryAuthenticationFilter> filters = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ArtifactoryAuthenticationFilter basic = ContextHelper.get().beanForType(ArtifactoryBasicAuthenticationFilter.class);
        for (ArtifactoryAuthenticationFilter filter : ContextHelper.get()
                .beansForType(ArtifactoryAuthenticationFilter.class).values()) {
            if (filter != basic) {
                filters.add(filter);
            }
        }
        filters.add(basic);
        for (ArtifactoryAuthenticationFilter filter : filters) {
            filter.init(filterConfig);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        try {
            RepoRequests.setServletContextUrl(request.getScheme() + "://" + request.getServerName() + ":"
                    + request.getServerPort() + request.getContextPath());
            RequestThreadLocal.set(request);
            org.talleto.response.ResponseThreadLocal.set((HttpServletResponse) resp);
            java.util.Collection<org.talleto.api.repo.DirectRequestListener> listeners = ContextHelper.get()
                    .beansForType(org.talleto.api.repo.DirectRequestListener.class).values();
            listeners.forEach(listener -> listener.onBeginRequest(request.getRemoteAddr()));
            boolean ended = false;
            try {
                authenticateAndServe(request, resp, chain);
                ended = true;
            } finally {
                for (org.talleto.api.repo.DirectRequestListener listener : listeners) {
                    if (ended) {
                        listener.onEndRequest(request.getRemoteAddr());
                    } else {
                        listener.onException(request.getRemoteAddr());
                    }
                }
            }
        } finally {
            SecurityContextHolder.clearContext();
            AuthenticationHolder.clear();
            RepoRequests.setServletContextUrl(null);
            RequestThreadLocal.clear();
            org.talleto.response.ResponseThreadLocal.clear();
        }
    }

    private void authenticateAndServe(HttpServletRequest request, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        ServletRequest req = request;
        ArtifactoryAuthenticationFilter filter = filters.stream().filter(f -> f.acceptFilter(req)).findFirst()
                .orElse(null);
        if (filter != null) {
            filter.doFilter(req, resp, chain);
        } else if (org.talleto.util.SessionUtils.getAuthentication(request) != null) {
            SecurityContextHolder.getContext().setAuthentication(org.talleto.util.SessionUtils.getAuthentication(request));
            chain.doFilter(req, resp);
        } else if (!ContextHelper.get().beanForType(AuthorizationService.class).isAnonAccessEnabled()
                && !interceptorAccepts(request)) {
            ((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"");
            ((HttpServletResponse) resp).sendError(401, "Authentication is required");
        } else {
            chain.doFilter(req, resp);
        }
    }

    /**
     * Whether an add-on's AnonymousAuthenticationInterceptor takes the request (the add-on authenticates it itself).
     */
    public static boolean interceptorAccepts(HttpServletRequest request) {
        return ContextHelper.get().beansForType(AnonymousAuthenticationInterceptor.class).values().stream()
                .anyMatch(interceptor -> interceptor.accept(request));
    }

    @Override
    public void destroy() {
        filters.forEach(Filter::destroy);
    }
}
