// Stand-in for the server core: the user plugin action run before a replication event of its kind.
package org.talleto.addon.plugin.replication;

public interface BeforeDeleteReplicationAction extends org.talleto.addon.plugin.PluginAction {

    void beforeReplication(ReplicationCtx context, org.talleto.repo.RepoPath repoPath);
}
