// Stand-in for the server core: its default replication web add-on, which offers no replication tab and shows no
// status.
package org.talleto.addon.wicket;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.springframework.stereotype.Component;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

@Component
public class ReplicationWebAddonDefault implements ReplicationWebAddon {

    @Override
    public ITab getHttpRepoReplicationPanel(String tabTitle, HttpRepoDescriptor repoDescriptor,
            RemoteReplicationDescriptor replicationDescriptor, CreateUpdateAction action) {
        return null;
    }

    @Override
    public ITab getLocalRepoReplicationPanel(String tabTitle, LocalRepoDescriptor repoDescriptor,
            LocalReplicationDescriptor replicationDescriptor, MutableCentralConfigDescriptor mutableDescriptor,
            CreateUpdateAction action) {
        return null;
    }

    @Override
    public MarkupContainer getLastReplicationStatusLabel(String id, RepoPath repoPath, boolean isCache) {
        WebMarkupContainer none = new WebMarkupContainer(id);
        none.setVisible(false);
        return none;
    }
}
