// Stand-in for the server core: the replication add-on's web UI as the core's repository editor calls it.
package org.talleto.addon.wicket;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.talleto.addon.Addon;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

public interface ReplicationWebAddon extends Addon {

    ITab getHttpRepoReplicationPanel(String tabTitle, HttpRepoDescriptor repoDescriptor,
            RemoteReplicationDescriptor replicationDescriptor, CreateUpdateAction action);

    ITab getLocalRepoReplicationPanel(String tabTitle, LocalRepoDescriptor repoDescriptor,
            LocalReplicationDescriptor replicationDescriptor, MutableCentralConfigDescriptor mutableDescriptor,
            CreateUpdateAction action);

    MarkupContainer getLastReplicationStatusLabel(String id, RepoPath repoPath, boolean isCache);
}
