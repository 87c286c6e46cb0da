// Stand-in for the server core: a client's request turned to another repository path (its headers and parameters
// kept).
package org.talleto.api.request;

import java.util.Map;

import org.talleto.repo.RepoPath;

public class TranslatedArtifactoryRequest implements ArtifactoryRequest {

    private final RepoPath repoPath;
    private final ArtifactoryRequest original;

    public TranslatedArtifactoryRequest(RepoPath repoPath, ArtifactoryRequest original) {
        this.repoPath = repoPath;
        this.original = original;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public org.talleto.md.Properties getProperties() {
        return original.getProperties();
    }

    @Override
    public String getHeader(String name) {
        return original.getHeader(name);
    }

    @Override
    public String getParameter(String name) {
        return original.getParameter(name);
    }
}
