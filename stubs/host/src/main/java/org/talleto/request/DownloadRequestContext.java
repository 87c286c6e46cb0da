// Stand-in for the server core: the context of a download request.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class DownloadRequestContext implements InternalRequestContext {

    private final InternalArtifactoryRequest request;

    public DownloadRequestContext(InternalArtifactoryRequest request) {
        this.request = request;
    }

    @Override
    public String getResourcePath() {
        return request.getPath();
    }

    @Override
    public RepoPath getRepoPath() {
        return request.getRepoPath();
    }

    @Override
    public InternalArtifactoryRequest getRequest() {
        return request;
    }
}
