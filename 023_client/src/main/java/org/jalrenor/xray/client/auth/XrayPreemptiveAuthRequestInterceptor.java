/*
 * Attaches a bearer token to each outgoing request before it is sent, except requests whose URI
 * ends in the Xray version path. The token lives in a TokenCredentials object held through
 * XrayAuthInterceptorBase. It is created lazily through the XrayTokenProvider when absent, and
 * recreated when hasValidToken reports it invalid. A response interceptor that clears the token on
 * a 401 leaves it null, which sends the next request here down the generation path.
 */
package org.jalrenor.xray.client.auth;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayPreemptiveAuthRequestInterceptor extends XrayAuthInterceptorBase implements HttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(XrayPreemptiveAuthRequestInterceptor.class);
    /**
     * Lock for token creation, so that concurrent requests finding a missing or invalid token
     * produce one new token rather than one each.
     */
    private final Object mutex = new Object();
    private XrayTokenProvider tokenProvider;

    public XrayPreemptiveAuthRequestInterceptor(TokenCredentials credentials, @Nonnull XrayTokenProvider tokenProvider){
        super(credentials);
        this.tokenProvider = Objects.requireNonNull(tokenProvider);
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws XrayLoginException  {
     // The version inquiry goes out without any auth-state update, so no token is fetched for it.
     if( request.getRequestLine().getUri().endsWith("/api/v1/system/version"))
     {
         log.trace("Skipping preemptive auth for server version inquiry.");
     } else {
         final HttpClientContext clientContext = HttpClientContext.adapt(context);
         final AuthState authState = clientContext.getTargetAuthState();
         // With no target auth state on the context, the request proceeds without a token being
         // fetched.
         if (authState != null) {
             TokenCredentials credentials;
             credentials = getOrGenerateToken();
             log.debug("Updating credentials for host {}",
                     (Object)Optional.ofNullable(request)
                             .map(r -> r.getRequestLine().getUri())
                             .orElse("<FAILED TO EXTRACT>"));
             // The auth state is updated on every request with the shared credentials object, so
             // later requests see whatever token that object then holds.
             authState.update(new XrayBearerScheme(), credentials);
         }
     }
    }

    /**
     * Generate a token if not yet generated. Otherwise,if we have a valid token, use it.
     * Otherwise, re-generate a token.
     */
    private TokenCredentials getOrGenerateToken() throws XrayLoginException{
        // Double-checked: the unsynchronized test keeps the common path lock-free, and the recheck
        // inside the lock stops a second thread from regenerating a token the first one already
        // set.
        if (tokenCredentials.getToken() == null) {
            synchronized(mutex) {
                if (tokenCredentials.getToken() == null) {
                    log.debug("No token exists -> generating new access token");
                    tokenCredentials.setToken(createNewToken());
                }
            }
        } else if (!tokenCredentials.hasValidToken()) {
            // hasValidToken checks expiry only when the credentials were built with
            // performExpiryCheck; otherwise any non-null token counts as valid and this branch is
            // skipped.
            synchronized(mutex) {
                if (!tokenCredentials.hasValidToken()) {
                    log.debug("Token expired or about to get expired. Generating new token.");
                    tokenCredentials.setToken(createNewToken());
                }
            }
        }

        return tokenCredentials;
    }

    /**
     * Requests a new token from the token provider.
     *
     * @return the new token
     */
    private String createNewToken() throws XrayLoginException{
        // An XrayLoginException from the provider propagates out of process, failing the request
        // and leaving the stored token unchanged.
        return tokenProvider.createToken();
    }
}
