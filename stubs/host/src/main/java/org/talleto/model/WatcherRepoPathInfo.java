// Stand-in for the server core: a stored watch with the path it is on.
package org.talleto.model;

import org.talleto.fs.WatcherInfo;
import org.talleto.repo.RepoPath;

public class WatcherRepoPathInfo {

    private final WatcherInfo info;
    private final RepoPath repoPath;

    public WatcherRepoPathInfo(WatcherInfo info, RepoPath repoPath) {
        this.info = info;
        this.repoPath = repoPath;
    }

    public WatcherInfo getInfo() {
        return info;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }
}
