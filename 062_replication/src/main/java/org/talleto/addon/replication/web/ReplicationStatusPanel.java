/*
 * Shows a "Last Replication Status" label and help bubble for one repository path, to admins only.
 * The constructor reads the status from the replication add-on and builds the label from it.
 * onConfigure repeats the check before each render to decide visibility. The panel is shown when
 * replication has a run history, or otherwise when the matching replication descriptor in the
 * central configuration is enabled. Cache repositories are matched to remote replication by their
 * key without "-cache"; other repositories are matched to local replication by their own key.
 */
package org.talleto.addon.replication.web;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.replication.ReplicationStatus;
import org.talleto.api.rest.replication.ReplicationStatusType;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.repo.RepoPath;

public class ReplicationStatusPanel extends Panel {

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AuthorizationService authorizationService;

    @SpringBean
    private AddonsManager addonsManager;

    private RepoPath repoPath;
    private boolean isCache;
    /**
     * Display name from the most recent refresh; the label receives whatever value it holds when
     * addComponents runs.
     */
    private String lastReplicationStatus;

    public ReplicationStatusPanel(String id, RepoPath repoPath, boolean isCache) {
        super(id);
        this.repoPath = repoPath;
        this.isCache = isCache;
        // Must run before addComponents, because the label is built from lastReplicationStatus set
        // here.
        refreshPathVariables();
        addComponents();
    }

    @Override
    protected void onConfigure() {
        // Recomputes status and visibility on each request cycle, so admin rights or configuration
        // changed since construction take effect.
        refreshPathVariables();
        super.onConfigure();
    }

    private void refreshPathVariables() {
        // Non-admins get a hidden panel and the add-on is not queried for them.
        boolean isAdmin = authorizationService.isAdmin();
        if (isAdmin) {
            ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
            ReplicationStatus replicationStatus = replicationAddon.getReplicationStatus(repoPath);
            lastReplicationStatus = replicationStatus.getDisplayName();
            ReplicationStatusType statusType = replicationStatus.getType();
            // Any status besides NEVER_RUN or UNKNOWN shows the panel even if replication is now
            // disabled; for NEVER_RUN, an enabled descriptor shows it and a disabled or absent one
            // hides it.
            if(!(ReplicationStatusType.NEVER_RUN.equals(statusType) || ReplicationStatusType.UNKNOWN.equals(statusType))){
                setVisible(true);
            } else {
                setVisible(isReplicationEnabled());
            }
        } else {
            setVisible(false);
        }
    }

    private boolean isReplicationEnabled() {
        CentralConfigDescriptor descriptor = centralConfigService.getDescriptor();
        if (isCache) {
            return isRemoteReplicationEnabled(descriptor);
        } else {
            return isLocalReplicationEnabled(descriptor);
        }
    }

    private boolean isRemoteReplicationEnabled(CentralConfigDescriptor descriptor) {
        // Derives the remote key from the cache key, e.g. "jcenter-cache" becomes "jcenter";
        // StringUtils.remove drops every occurrence of "-cache", not only a trailing one.
        String remoteRepoKey = StringUtils.remove(repoPath.getRepoKey(), "-cache");
        RemoteReplicationDescriptor remoteReplication = descriptor.getRemoteReplication(remoteRepoKey);
        // A missing descriptor counts as disabled.
        if (remoteReplication != null && remoteReplication.isEnabled()) {
            return true;
        }
        return false;
    }

    private boolean isLocalReplicationEnabled(CentralConfigDescriptor descriptor) {
        LocalReplicationDescriptor localReplication = descriptor.getLocalReplication(repoPath.getRepoKey());
        if (localReplication != null && localReplication.isEnabled()) {
            return true;
        }
        return false;
    }

    private void addComponents() {
        add(new LabeledValue("lastReplication", "Last Replication Status: ", lastReplicationStatus));
        add(new HelpBubble("lastReplication.help", new ResourceModel("lastReplication.help")));
    }
}
