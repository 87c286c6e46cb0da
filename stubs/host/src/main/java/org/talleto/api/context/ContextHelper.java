// Stand-in for the server core: holds the running application context.
package org.talleto.api.context;

public abstract class ContextHelper {

    private static volatile ArtifactoryContext context;

    public static ArtifactoryContext get() {
        ArtifactoryContext bound = ArtifactoryContextThreadBinder.getArtifactoryContext();
        return bound != null ? bound : context;
    }

    public static void setArtifactoryContext(ArtifactoryContext artifactoryContext) {
        context = artifactoryContext;
    }
}
