// Stand-in for the server core: the context of a request a repository serves.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public interface InternalRequestContext {

    /**
     * The path asked for, relative to the repository.
     */
    String getResourcePath();

    RepoPath getRepoPath();

    /**
     * The request behind the context, or null when there is none.
     */
    InternalArtifactoryRequest getRequest();
}
