// Stand-in for the server core: the user plugin action run before a replication event of its kind.
package org.talleto.addon.plugin.replication;

public interface BeforeDirectoryReplicationAction {

    void beforeReplication(ReplicationCtx context, org.talleto.repo.RepoPath repoPath);
}
