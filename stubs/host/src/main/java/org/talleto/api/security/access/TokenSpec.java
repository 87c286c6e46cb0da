// Stand-in for the server core: what an access token to create is for (its subject, expiry, refresh, scope).
package org.talleto.api.security.access;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;

public abstract class TokenSpec<T extends TokenSpec<T>> {

    private Long expiresIn;
    private boolean refreshable;
    private List<String> scope = new ArrayList<>();

    /**
     * The token's subject within the service.
     */
    public abstract SubjectFQN createSubject(ServiceId serviceId);

    @SuppressWarnings("unchecked")
    public T expiresIn(Long seconds) {
        expiresIn = seconds;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T refreshable(boolean refreshable) {
        this.refreshable = refreshable;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T scope(List<String> scope) {
        this.scope = scope;
        return (T) this;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public List<String> getScope() {
        return scope;
    }

    protected static String requireNonBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
