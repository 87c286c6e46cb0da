// Stand-in for the server core: what an access token to create is for (its subject, expiry, refresh, scope and
// audience).
package org.talleto.api.security.access;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;

public abstract class TokenSpec<T extends TokenSpec<T>> {

    private Long expiresIn;
    private boolean refreshable;
    private List<String> scope = new ArrayList<>();
    private List<String> audience;

    /**
     * The subject's name (null for a spec that names its subject with {@link #createSubject}).
     */
    public String getSubject() {
        return null;
    }

    /**
     * The token's subject within the service: by default the subject's name under the service id.
     */
    public SubjectFQN createSubject(ServiceId serviceId) {
        return new SubjectFQN(serviceId, getSubject());
    }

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

    @SuppressWarnings("unchecked")
    public T audience(List<String> audience) {
        this.audience = audience;
        return (T) this;
    }

    /**
     * Seconds, null for a token that does not expire.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public List<String> getScope() {
        return scope;
    }

    /**
     * Null when the spec names none.
     */
    public List<String> getAudience() {
        return audience;
    }

    protected static String requireNonBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
