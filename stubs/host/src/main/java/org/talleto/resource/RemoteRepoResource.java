// Stand-in for the server core: an item a remote repository fetched from its URL and stored in its cache.
package org.talleto.resource;

import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

public class RemoteRepoResource extends FileResource {

    private final RepoPath remotePath;

    /**
     * @param remotePath the path in the remote repository; the info is that of the copy in its cache
     */
    public RemoteRepoResource(RepoPath remotePath, FileInfo cachedInfo) {
        super(cachedInfo);
        this.remotePath = remotePath;
    }

    @Override
    public RepoPath getRepoPath() {
        return remotePath;
    }

    @Override
    public RepoPath getResponseRepoPath() {
        return getInfo().getRepoPath();
    }
}
