// Stand-in for the server core: a request context with no request behind it, only a path.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class NullRequestContext implements InternalRequestContext {

    private final RepoPath repoPath;

    public NullRequestContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    @Override
    public String getResourcePath() {
        return repoPath.getPath();
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public InternalArtifactoryRequest getRequest() {
        return null;
    }
}
