// Stand-in for the server core: an item a repository could not find, with the status and reason.
package org.talleto.resource;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

public class UnfoundRepoResource implements RepoResource, UnfoundRepoResourceReason {
    private final RepoPath repoPath;
    private final String reason;
    private final int statusCode;

    public UnfoundRepoResource(RepoPath repoPath, String reason, int statusCode) {
        this.repoPath = repoPath;
        this.reason = reason;
        this.statusCode = statusCode;
    }

    public UnfoundRepoResource(RepoPath repoPath, String reason) {
        this(repoPath, reason, 404);
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getDetail() {
        return reason;
    }
}
