// Stand-in for the server core: the application context, as the core's own code sees it.
package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;

public interface InternalArtifactoryContext extends ArtifactoryContext {
}
