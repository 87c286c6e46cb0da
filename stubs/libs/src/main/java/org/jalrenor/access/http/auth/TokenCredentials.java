// Stand-in for the maker's access HTTP library: an access token as HTTP credentials.
package org.jalrenor.access.http.auth;

import java.security.Principal;

import org.apache.http.auth.Credentials;

public class TokenCredentials implements Credentials {

    private final String token;

    public TokenCredentials(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getPassword() {
        return token;
    }
}
