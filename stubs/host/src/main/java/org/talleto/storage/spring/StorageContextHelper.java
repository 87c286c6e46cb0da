// Stand-in for the server core: the running application context, for the storage layer.
package org.talleto.storage.spring;

import org.talleto.api.context.ContextHelper;

public abstract class StorageContextHelper {

    public static ArtifactoryStorageContext get() {
        return (ArtifactoryStorageContext) ContextHelper.get();
    }
}
