// Stand-in for the server core: creates the requests the server makes to itself.
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public abstract class InternalRequestFactory {

    public static InternalArtifactoryRequest createInternalRequestEnableRedirect(RepoPath repoPath) {
        return new InternalArtifactoryRequest(repoPath, true);
    }

    /**
     * As above, for a request of the HTTP method (the stand-in's internal requests are all answered as GETs).
     */
    public static InternalArtifactoryRequest createInternalRequestEnableRedirect(RepoPath repoPath, String method) {
        return new InternalArtifactoryRequest(repoPath, true);
    }

    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath repoPath) {
        return new InternalArtifactoryRequest(repoPath, false);
    }
}
