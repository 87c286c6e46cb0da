// Stand-in for the server core: the context of a download through a repository (the request it serves).
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class DownloadRequestContext {
    private final InternalArtifactoryRequest request;

    public DownloadRequestContext(InternalArtifactoryRequest request) {
        this.request = request;
    }

    public InternalArtifactoryRequest getRequest() {
        return request;
    }

    public String getResourcePath() {
        return request.getRepoPath().getPath();
    }

    public RepoPath getRepoPath() {
        return request.getRepoPath();
    }
}
