// Stand-in for the server core: a token kept as a user property (its key and value).
package org.talleto.security.props.auth.model;

public class TokenKeyValue {
    private final String key;
    private final String token;

    public TokenKeyValue(String key, String token) {
        this.key = key;
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }
}
