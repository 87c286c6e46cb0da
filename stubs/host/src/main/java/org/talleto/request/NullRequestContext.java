// Stand-in for the server core: a request context with no client request behind it, only a path.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class NullRequestContext extends InternalRequestContext {

    public NullRequestContext(RepoPath repoPath) {
        super(new InternalArtifactoryRequest(repoPath));
    }
}
