/*
 * Wicket panel that configures replication for an HTTP remote repository, building on the base
 * replication panel. The base class calls two hooks while the panel is built. The form hook swaps
 * a placeholder for a credentials warning. The border hook swaps another placeholder for a "Run
 * Now" button that schedules an immediate replication. The warning panel is kept in a field so the
 * enabled-checkbox handler can show or hide it later. The repository descriptor is also kept in a
 * field, because the hooks and the checkbox handler read its username.
 */
package org.talleto.addon.replication.web.remote;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.web.RepoReplicationBasePanel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonStyleModel;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRepoReplicationPanel extends RepoReplicationBasePanel<RemoteReplicationDescriptor> {

    private static final Logger log = LoggerFactory.getLogger(HttpRepoReplicationPanel.class);

    private Panel credentialsWarningPanel;
    private HttpRepoDescriptor repoDescriptor;

    public HttpRepoReplicationPanel(String panelId, HttpRepoDescriptor repoDescriptor,
            RemoteReplicationDescriptor replicationDescriptor, CreateUpdateAction action) {
        super(panelId, replicationDescriptor, repoDescriptor, action);
        this.repoDescriptor = repoDescriptor;
        // Runs after the field is assigned, because the hooks it triggers read repoDescriptor and
        // would otherwise see null.
        construct();
    }

    @Override
    protected String getDescriptionLabel() {
        return "When proxying a remote Artifactory repository (from version 2.2.4 and above), replication, as opposed to " +
                "on-demand caching, allows for active, scheduled content and metadata synchronization with the local cache.";
    }

    @Override
    protected void addExtraComponentToForm(Form<RemoteReplicationDescriptor> form, Component formHook) {
        // Reuses the hook's id so the replacement fits the placeholder's markup slot.
        credentialsWarningPanel = new CredentialsWarningPanel(formHook.getId());
        RemoteReplicationDescriptor modelObject = form.getModelObject();
        // Starting visibility comes from the saved enabled flag; for example, enabled true with a
        // blank username shows the warning.
        credentialsWarningPanel.setVisible(displayCredentialWarningLabel(repoDescriptor, modelObject.isEnabled()));
        credentialsWarningPanel.setOutputMarkupId(true);
        formHook.replaceWith(credentialsWarningPanel);
    }

    @Override
    protected void onEnabledCheckboxClicked(AjaxRequestTarget target, boolean checked, WebMarkupContainer configurationBorder) {
        super.onEnabledCheckboxClicked(target, checked, configurationBorder);
        boolean displayWarning = displayCredentialWarningLabel(repoDescriptor, checked);
        // Changes visibility and resizes the modal only when the state actually flips, since the
        // warning changes the dialog's height.
        if (displayWarning != credentialsWarningPanel.isVisible()) {
            credentialsWarningPanel.setVisible(displayWarning);
            ModalHandler.resizeAndCenterCurrent();
        }
    }

    @Override
    protected void addExtraComponentsToBorder(WebMarkupContainer border, Component immediateRunButtonHook) {
        // The id matches the placeholder that replaceWith swaps out below.
        TitledAjaxSubmitLink immediateRunButton = new TitledAjaxSubmitLink("immediateRunButtonHook", "Run Now") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
                BasicStatusHolder statusHolder = new BasicStatusHolder();
                try {
                    // Failures can arrive in two ways: as an error status in the holder, or as a
                    // thrown exception; both end up as a feedback error.
                    replicationAddon.scheduleImmediateRemoteReplicationTask(replicationDescriptor, statusHolder);
                    if (statusHolder.isError()) {
                        //For some reason couldn't run replication
                        error(statusHolder.getStatusMsg());
                    } else {
                        info("Remote repository replication was successfully scheduled to run in the background.");
                    }
                } catch (Exception e) {
                    String errorMessage = "Could not run remote repository replication for '" +
                            replicationDescriptor.getRepoKey() + "': " + e.getMessage();
                    // Records the failure in the holder and writes it to the log, together with
                    // the exception.
                    statusHolder.error(errorMessage, e, log);
                    error(errorMessage);
                }
                // Feedback is re-rendered in the same Ajax response, so the info or error message
                // appears without a page reload.
                AjaxUtils.refreshFeedback(target);
            }
        };
        immediateRunButton.add(new CssClass(new DefaultButtonStyleModel(immediateRunButton)));
        //Only display the run now button for existing description
        immediateRunButton.setVisible(action.equals(CreateUpdateAction.UPDATE));
        immediateRunButtonHook.replaceWith(immediateRunButton);
    }

    /**
     * Returns true only when both conditions hold; enabled false gives false whatever the
     * username, and a username of spaces counts as blank.
     */
    private boolean displayCredentialWarningLabel(HttpRepoDescriptor repoDescriptor, boolean enabled) {
        // Warn only when replication is enabled and no username is set
        if (enabled && StringUtils.isBlank(repoDescriptor.getUsername())) {
            return true;
        }
        return false;
    }

    /**
     * The constructor only sets an output markup id so Wicket writes an id into the HTML, which
     * Ajax updates need to find the component.
     */
    private static class CredentialsWarningPanel extends Panel {
        public CredentialsWarningPanel(String id) {
            super(id);
            setOutputMarkupId(true);
        }
    }
}
