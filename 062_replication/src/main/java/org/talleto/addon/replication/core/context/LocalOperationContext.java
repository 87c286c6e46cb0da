/*
 * Mutable carrier for the path an operation touched and the origin identifiers that came with it;
 * each queued replication event holds one.
 */
package org.talleto.addon.replication.core.context;

import java.util.Set;

import org.talleto.repo.RepoPath;

public class LocalOperationContext {

    public RepoPath repoPath;
    public Set<String> originatedHeaders;

    public LocalOperationContext(RepoPath repoPath) {
        // Leaves the origin set null, which the event queue reads as having no recorded origin.
        this(repoPath, null);
    }

    public LocalOperationContext(RepoPath repoPath, Set<String> originatedHeaders) {
        this.repoPath = repoPath;
        this.originatedHeaders = originatedHeaders;
    }

    @Override
    public String toString() {
        return "LocalOperationContext{" +
                "repoPath=" + repoPath +
                ", originatedHeaders=" + originatedHeaders +
                '}';
    }
}
