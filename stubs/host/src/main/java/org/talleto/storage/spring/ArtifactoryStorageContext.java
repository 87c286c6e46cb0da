// Stand-in for the server core: the application context as the storage layer sees it.
package org.talleto.storage.spring;

import org.talleto.spring.InternalArtifactoryContext;

public interface ArtifactoryStorageContext extends InternalArtifactoryContext {

    /**
     * Whether the server is up (started and not stopping).
     */
    boolean isReady();
}
