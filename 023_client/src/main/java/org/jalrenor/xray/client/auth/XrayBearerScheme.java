/*
 * Implements HttpClient's authentication scheme for bearer tokens. It needs no challenge data,
 * keeps no state between requests, and builds the Authorization header from the credentials'
 * password alone.
 */
package org.jalrenor.xray.client.auth;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the credentials' password (the token) as "Authorization: Bearer token".
 */
public class XrayBearerScheme implements ContextAwareAuthScheme {

    /**
     * Challenges are ignored, since the scheme has nothing to learn from them.
     */
    @Override
    public void processChallenge(Header header) throws MalformedChallengeException {
    }

    @Override
    public String getSchemeName() {
        return "Bearer";
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    @Deprecated
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // Delegates with a null context, which the three-argument form does not read.
        return authenticate(credentials, request, null);
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
            throws AuthenticationException {
        // The user name is never read; null credentials or a null password throw
        // AuthenticationException instead of building a header.
        if (credentials == null || credentials.getPassword() == null) {
            throw new AuthenticationException("No Xray token to authenticate with");
        }
        return new BasicHeader(AUTH.WWW_AUTH_RESP, "Bearer " + credentials.getPassword());
    }
}
