// Stand-in for the maker's access HTTP library: the "Bearer" HTTP auth scheme, sending the token of TokenCredentials.
package org.jalrenor.access.http.auth;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class AccessBearerScheme extends RFC2617Scheme {

    public static final String SCHEME_NAME = "Bearer";

    private boolean complete;

    @Override
    public String getSchemeName() {
        return SCHEME_NAME;
    }

    @Override
    public void processChallenge(Header header) throws org.apache.http.auth.MalformedChallengeException {
        super.processChallenge(header);
        complete = true;
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        return authenticate(credentials, request, null);
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
            throws AuthenticationException {
        return bearer(getToken(credentials, request));
    }

    protected String getToken(Credentials credentials, HttpRequest request) throws AuthenticationException {
        if (!(credentials instanceof TokenCredentials)) {
            throw new AuthenticationException("Bearer authentication needs token credentials");
        }
        return ((TokenCredentials) credentials).getToken();
    }

    protected Header bearer(String token) {
        return new BasicHeader(HttpHeaders.AUTHORIZATION, SCHEME_NAME + " " + token);
    }
}
