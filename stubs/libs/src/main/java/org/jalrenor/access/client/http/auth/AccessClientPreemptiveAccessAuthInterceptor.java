// Stand-in for the maker's access client: sends every request with a bearer access token made by the Access client
// for the given token request, without waiting for a challenge; a new token is made when the last one runs out.
package org.jalrenor.access.client.http.auth;

import java.util.Collections;
import java.util.function.Supplier;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.http.auth.AccessBearerScheme;
import org.jalrenor.access.http.auth.TokenCredentials;

public class AccessClientPreemptiveAccessAuthInterceptor implements HttpRequestInterceptor {

    private final Supplier<AccessClient> accessClientSupplier;
    private final TokenRequest tokenRequest;
    private String token;
    private long renewAt;

    public AccessClientPreemptiveAccessAuthInterceptor(Supplier<AccessClient> accessClientSupplier,
            TokenRequest tokenRequest) {
        this.accessClientSupplier = accessClientSupplier;
        this.tokenRequest = tokenRequest;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        AuthState authState = HttpClientContext.adapt(context).getTargetAuthState();
        if (authState.getAuthScheme() == null) {
            authState.update(new AccessBearerScheme(), new TokenCredentials(currentToken()));
        }
    }

    private synchronized String currentToken() {
        long now = System.currentTimeMillis();
        if (token == null || now >= renewAt) {
            AccessClient accessClient = accessClientSupplier.get();
            // for any service, on behalf of this service
            JwtAccessToken created = accessClient.createToken(accessClient.getServiceId().getFormattedName(),
                    tokenRequest.getScopes(), Collections.singletonList("*@*"),
                    tokenRequest.getExpiresIn() != null ? tokenRequest.getExpiresIn() : 0,
                    tokenRequest.isRefreshable());
            token = created.getTokenValue();
            // renewed at half its lifetime, so a token sent is never near its end
            renewAt = created.getExpiresIn() == null ? Long.MAX_VALUE : now + created.getExpiresIn() * 500L;
        }
        return token;
    }
}
