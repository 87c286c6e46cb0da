// Stand-in for the server core: a found file, as a repository resource.
package org.talleto.resource;

import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

public class FileResource implements RepoResource {

    private final FileInfo info;
    private boolean expired;

    public FileResource(FileInfo info) {
        this.info = info;
    }

    public FileInfo getInfo() {
        return info;
    }

    /**
     * A cached file that its remote repository would fetch again.
     */
    @Override
    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public long getSize() {
        return info.getSize();
    }

    @Override
    public long getLastModified() {
        return info.getLastModified();
    }
}
