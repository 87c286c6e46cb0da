// Stand-in for the server core: the running application context, for the core's own use.
package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;

public abstract class InternalContextHelper {

    public static InternalArtifactoryContext get() {
        return (InternalArtifactoryContext) ContextHelper.get();
    }
}
