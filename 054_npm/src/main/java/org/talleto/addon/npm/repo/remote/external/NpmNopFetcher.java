/*
 * Fallback fetcher for dependency strings that no other fetcher recognises. It never downloads
 * anything.
 */
package org.talleto.addon.npm.repo.remote.external;

import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;

public class NpmNopFetcher extends NpmRemoteFetcher {
    public NpmNopFetcher(VirtualRepoDescriptor virtualRepoDescriptor) {
        super(virtualRepoDescriptor);
    }

    /**
     * Returns false before any of the base class checks run, so fetch never uses the null results
     * below.
     */
    @Override
    public boolean fetch() {
        return false;
    }

    @Override
    public RepoPath getRepoPath() {
        return null;
    }

    @Override
    protected String getAlternativeRemoteDownloadUrl() {
        return null;
    }

    @Override
    protected String getDependencyUrl() {
        return null;
    }
}
