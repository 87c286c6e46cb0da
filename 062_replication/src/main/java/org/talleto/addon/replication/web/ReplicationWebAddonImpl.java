/*
 * Supplies the replication configuration tabs and the status label that the web UI requests
 * through ReplicationWebAddon. The two tab factories wrap their arguments in tab objects; no panel
 * is built until Wicket calls the tab's getPanel. The shared generic base tab keeps the
 * replication descriptor and hands it, with its concrete type, to each subclass. The subclass then
 * builds the matching HTTP or local panel from the descriptors and action it stored. The status
 * label method returns a ReplicationStatusPanel directly.
 */
package org.talleto.addon.replication.web;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.replication.web.local.LocalRepoMultiReplicationPanel;
import org.talleto.addon.replication.web.remote.HttpRepoReplicationPanel;
import org.talleto.addon.wicket.ReplicationWebAddon;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

/**
 * Wicket router component implementation
 */
public class ReplicationWebAddonImpl implements ReplicationWebAddon {

    /**
     * Tab for an HTTP repository; stores the repository descriptor and create/update action so
     * each panel it builds gets them along with the remote replication descriptor.
     */
    private static class HttpRepoReplicationTab extends BaseRepoReplicationTab<RemoteReplicationDescriptor> {
        private HttpRepoDescriptor repoDescriptor;
        private CreateUpdateAction action;

        public HttpRepoReplicationTab(IModel<String> title, HttpRepoDescriptor repoDescriptor,
                RemoteReplicationDescriptor replicationDescriptor, CreateUpdateAction action) {
            super(title, replicationDescriptor);
            this.repoDescriptor = repoDescriptor;
            this.action = action;
        }

        @Override
        protected Panel getPanel(String panelId, RemoteReplicationDescriptor replicationDescriptor) {
            return new HttpRepoReplicationPanel(panelId, repoDescriptor, replicationDescriptor, action);
        }
    }

    /**
     * Tab for a local repository; also carries the mutable central configuration so the built
     * panel can work against it as well as the local replication descriptor.
     */
    private static class LocalRepoReplicationTab extends BaseRepoReplicationTab<LocalReplicationDescriptor> {
        private LocalRepoDescriptor repoDescriptor;
        private MutableCentralConfigDescriptor mutableDescriptor;
        private CreateUpdateAction action;

        public LocalRepoReplicationTab(Model<String> title, LocalRepoDescriptor repoDescriptor,
                LocalReplicationDescriptor replicationDescriptor, MutableCentralConfigDescriptor mutableDescriptor, CreateUpdateAction action) {
            super(title, replicationDescriptor);
            this.repoDescriptor = repoDescriptor;
            this.mutableDescriptor = mutableDescriptor;
            this.action = action;
        }

        @Override
        protected Panel getPanel(String panelId, LocalReplicationDescriptor replicationDescriptor) {
            return new LocalRepoMultiReplicationPanel(
                panelId, repoDescriptor, replicationDescriptor, mutableDescriptor, action);
        }
    }


    /**
     * Shared base for both tabs: stores the replication descriptor and routes Wicket's
     * one-argument getPanel to the typed two-argument form, so subclasses receive the descriptor
     * without casting.
     */
    private abstract static class BaseRepoReplicationTab<T extends ReplicationBaseDescriptor> extends AbstractTab {
        private T replicationDescriptor;

        protected BaseRepoReplicationTab(IModel<String> title, T replicationDescriptor) {
            super(title);
            this.replicationDescriptor = replicationDescriptor;
        }

        /**
         * Called with the id the tab container assigns; every call passes the same stored
         * descriptor instance, so a panel built later sees edits made through an earlier one.
         */
        @Override
        public Panel getPanel(String panelId) {
            return getPanel(panelId, replicationDescriptor);
        }

        protected abstract Panel getPanel(String panelId, T replicationDescriptor);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public ITab getHttpRepoReplicationPanel(String tabTitle, HttpRepoDescriptor repoDescriptor,
            RemoteReplicationDescriptor replicationDescriptor, CreateUpdateAction action) {
        // Model.of wraps the title in a fixed model; the returned tab builds its panel only when
        // the tab container asks for it.
        return new HttpRepoReplicationTab(Model.of(tabTitle), repoDescriptor, replicationDescriptor, action);
    }

    @Override
    public ITab getLocalRepoReplicationPanel(String tabTitle, LocalRepoDescriptor repoDescriptor,
            LocalReplicationDescriptor replicationDescriptor, MutableCentralConfigDescriptor mutableDescriptor, CreateUpdateAction action) {
        // Same pattern as the HTTP tab, adding the mutable configuration the local panel needs.
        return new LocalRepoReplicationTab(
                Model.of(tabTitle), repoDescriptor, replicationDescriptor, mutableDescriptor, action);
    }

    @Override
    public MarkupContainer getLastReplicationStatusLabel(String id, RepoPath repoPath, boolean isCache) {
        // The returned panel hides itself for non-admins and for repositories with no replication
        // history and no enabled descriptor.
        return new ReplicationStatusPanel(id, repoPath, isCache);
    }
}
