// Stand-in for the server core: the context of a request a repository serves.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;

public interface RequestContext {

    InternalArtifactoryRequest getRequest();

    /**
     * The path asked for, relative to the repository.
     */
    String getResourcePath();
}
