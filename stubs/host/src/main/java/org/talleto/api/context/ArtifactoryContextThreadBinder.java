// Stand-in for the server core: binds an application context to the running thread (worker threads of a context).
package org.talleto.api.context;

public abstract class ArtifactoryContextThreadBinder {

    private static final ThreadLocal<ArtifactoryContext> current = new ThreadLocal<>();

    public static void bind(ArtifactoryContext context) {
        current.set(context);
    }

    public static void unbind() {
        current.remove();
    }

    public static ArtifactoryContext getArtifactoryContext() {
        return current.get();
    }
}
