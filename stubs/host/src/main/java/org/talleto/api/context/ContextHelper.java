// Stand-in for the server core: holds the running application context (the one bound to the current thread, else
// the last one started).
package org.talleto.api.context;

public abstract class ContextHelper {

    private static volatile ArtifactoryContext context;
    static final ThreadLocal<ArtifactoryContext> threadContext = new ThreadLocal<>();

    public static ArtifactoryContext get() {
        ArtifactoryContext bound = threadContext.get();
        return bound != null ? bound : context;
    }

    public static void setArtifactoryContext(ArtifactoryContext artifactoryContext) {
        context = artifactoryContext;
    }
}
