// Stand-in for the server core: what an access token to create is for (subject, expiry, refresh, scope).
package org.talleto.api.security.access;

import java.util.ArrayList;
import java.util.List;

public class UserTokenSpec extends TokenSpec<UserTokenSpec> {

    private final String username;
    private Long expiresIn;
    private boolean refreshable;
    private List<String> scope = new ArrayList<>();

    private UserTokenSpec(String username) {
        this.username = username;
    }

    public static UserTokenSpec create(String username) {
        return new UserTokenSpec(username);
    }

    public UserTokenSpec noExpiry() {
        expiresIn = null;
        return this;
    }

    public UserTokenSpec expiresIn(Long seconds) {
        expiresIn = seconds;
        return this;
    }

    public UserTokenSpec refreshable(boolean refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public UserTokenSpec scope(List<String> scope) {
        this.scope = scope;
        return this;
    }

    @Override
    public String getSubject() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public Long getExpiresIn() {
        return expiresIn;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public List<String> getScope() {
        return scope;
    }
}
