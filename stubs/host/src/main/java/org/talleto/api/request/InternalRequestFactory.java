// Stand-in for the server core: makes internal download requests.
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public abstract class InternalRequestFactory {

    public static InternalArtifactoryRequest createInternalRequestEnableRedirect(RepoPath repoPath) {
        return new InternalArtifactoryRequest(repoPath);
    }

    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath repoPath) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath);
        request.setDisableRedirect(true);
        return request;
    }
}
