// Stand-in for the server core: the storage session of a transaction and its resources.
package org.talleto.storage.fs.session;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.storage.tx.SessionResourceAdapter;

public class StorageSession {

    private final Map<Class<?>, SessionResourceAdapter> resources = new LinkedHashMap<>();

    /**
     * The session's resource of the class, made with its no-argument constructor on first use.
     */
    public <T extends SessionResourceAdapter> T getOrCreateResource(Class<T> type) {
        return type.cast(resources.computeIfAbsent(type, t -> {
            try {
                java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create session resource " + type.getName(), e);
            }
        }));
    }

    /**
     * Tells the resources that the transaction is done.
     */
    void complete(boolean commit) {
        resources.values().forEach(resource -> resource.afterCompletion(commit));
    }
}
