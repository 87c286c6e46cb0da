// Stand-in for the server core: a resource that was not found, with the reason.
package org.talleto.resource;

import org.talleto.fs.RepoResource;
import org.talleto.fs.RepoResourceInfo;
import org.talleto.repo.RepoPath;

public class UnfoundRepoResource implements RepoResource, UnfoundRepoResourceReason {

    private final RepoPath repoPath;
    private final String detail;
    private final int statusCode;

    public UnfoundRepoResource(RepoPath repoPath, String detail) {
        this(repoPath, detail, 404);
    }

    public UnfoundRepoResource(RepoPath repoPath, String detail, int statusCode) {
        this.repoPath = repoPath;
        this.detail = detail;
        this.statusCode = statusCode;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public RepoPath getResponseRepoPath() {
        return repoPath;
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public RepoResourceInfo getInfo() {
        return null;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
