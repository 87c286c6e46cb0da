// Stand-in for the server core: a token a provider handed out, with its lifetime in seconds (null: no expiry).
package org.talleto.security.props.auth.model;

public class AuthenticationModel implements OauthModel {
    private final String token;
    private final Long expiresIn;

    public AuthenticationModel(String token, Long expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }

    /**
     * A token with the time the provider made it (no expiry known).
     */
    public AuthenticationModel(String token, String createdAt) {
        this(token, (Long) null);
        this.createdAt = createdAt;
    }

    private String createdAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getToken() {
        return token;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
