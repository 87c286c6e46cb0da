// Stand-in for the server core: the beans of an interceptor type (the type argument of the subclass), in the
// current application context.
package org.talleto.repo.interceptor;

import java.util.Iterator;

import org.springframework.core.GenericTypeResolver;
import org.talleto.api.context.ContextHelper;

public abstract class Interceptors<T> implements Iterable<T> {

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        Class<T> type = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), Interceptors.class);
        return ContextHelper.get().beansForType(type).values().iterator();
    }
}
