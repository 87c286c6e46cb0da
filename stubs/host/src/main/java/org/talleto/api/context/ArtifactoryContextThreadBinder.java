// Stand-in for the server core: binds an application context to the current thread (a request's, a task's), so
// that ContextHelper answers it there.
package org.talleto.api.context;

public abstract class ArtifactoryContextThreadBinder {

    public static void bind(ArtifactoryContext context) {
        ContextHelper.threadContext.set(context);
    }

    public static void unbind() {
        ContextHelper.threadContext.remove();
    }
}
