// Stand-in for the server core: the context of a download through a repository (the request it serves).
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class DownloadRequestContext extends InternalRequestContext {

    public DownloadRequestContext(InternalArtifactoryRequest request) {
        super(request);
    }
}
