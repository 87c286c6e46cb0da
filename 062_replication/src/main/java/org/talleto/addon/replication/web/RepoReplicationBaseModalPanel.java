/*
 * Base for modal dialogs that edit one replication descriptor through a form bound with a
 * CompoundPropertyModel. The constructor only stores its arguments; construct builds the form, an
 * offline warning, a bordered configuration section with Test and run-now hooks, and Cancel/Apply
 * buttons, and calls two overridable hooks for subclass fields. Test asks the replication add-on
 * to check the target's license, passing a replication count that includes this descriptor when
 * creating. Apply validates a local replication descriptor, encrypts its password, adds it to the
 * mutable configuration on create and closes the dialog. The isRepoCreated flag set during
 * construct is handed to the border hook.
 */
package org.talleto.addon.replication.web;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonStyleModel;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.security.crypto.CryptoHelper;
import org.talleto.spring.InternalContextHelper;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.logs.SystemLogsPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base panel containing replication specific component, and listeners
 *
 */
public abstract class RepoReplicationBaseModalPanel<R extends ReplicationBaseDescriptor> extends BaseModalPanel {

    private static final Logger log = LoggerFactory.getLogger(RepoReplicationBasePanel.class);

    /**
     * Edited in place: form submissions write into this object through the compound model.
     */
    protected R replicationDescriptor;
    protected CreateUpdateAction action;
    /**
     * Mutable central configuration: read for the active replication count and the duplicate URL
     * check, and receives the descriptor on create.
     */
    private MutableCentralConfigDescriptor mutableDescriptor;
    private Form replicationForm;
    private WebMarkupContainer configurationBorder;
    private RealRepoDescriptor repoDescriptor;
    /**
     * Set inside construct by setTestAndRunNowButtonVisibility and passed to
     * addExtraComponentsToBorder, so it is only meaningful after that call.
     */
    private boolean isRepoCreated = false;

    public RepoReplicationBaseModalPanel(String id, R replicationDescriptor, RealRepoDescriptor repoDescriptor,
            CreateUpdateAction action, MutableCentralConfigDescriptor mutableDescriptor) {
        super(id);
        this.replicationDescriptor = replicationDescriptor;
        this.repoDescriptor = repoDescriptor;
        this.action = action;
        this.mutableDescriptor = mutableDescriptor;
    }

    @SuppressWarnings({"unchecked"})
    protected void construct() {
        // The compound model lets children with ids like "syncDeletes" or "pathPrefix" read and
        // write the descriptor's same-named properties without models of their own.
        replicationForm = new SecureForm("replicationForm", new CompoundPropertyModel(replicationDescriptor));
        replicationForm.setOutputMarkupId(true);

        // Placeholder that subclasses may fill through addExtraComponentToForm; the default
        // implementation hides it.
        Component formHook = new WebMarkupContainer("formHook");
        formHook.setOutputMarkupId(true);
        replicationForm.add(formHook);
        addExtraComponentToForm(replicationForm, formHook);

        Label offlineRepoWarning = new Label("offlineRepoWarning",
                "The current repository is set to Offline. in order to allow replication set it to online on the 'Basic Settings' tab.");
        // The placeholder tag keeps a DOM element for the warning even while hidden, so an Ajax
        // update can reveal it later.
        offlineRepoWarning.setOutputMarkupPlaceholderTag(true);
        offlineRepoWarning.setVisible(shouldDisplayOfflineRepoWarning());
        replicationForm.add(offlineRepoWarning);

        // border
        configurationBorder = new WebMarkupContainer("configurationBorder");
        configurationBorder.setOutputMarkupId(true);

        // Starts hidden; setTestAndRunNowButtonVisibility sets its real visibility, and subclasses
        // may populate it in addExtraComponentsToBorder.
        final Component immediateRunButtonHook = new WebMarkupContainer("immediateRunButtonHook");
        immediateRunButtonHook.setVisible(false);
        immediateRunButtonHook.setOutputMarkupId(true);
        TitledAjaxSubmitLink testTargetButton =
                new TitledAjaxSubmitLink("testTargetButton", "Test") {
                    @Override
                    protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                        try {
                            // Any thrown exception marks the test as failed; only a clean return
                            // adds the info message.
                            validateTargetLicenseInfo();
                            info("Target is a valid Artifactory Pro instance.");
                        } catch (Exception e) {
                            String message = e.getMessage();
                            // An exception with no message gets a generic text linking to the
                            // system logs page, rendered unescaped so the link works, and the full
                            // exception is logged.
                            if (message == null) {
                                log.warn("An error occurred during replication connection test", e);
                                String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                                message = "An error occurred, please review the <a href=\"" + systemLogsPage +
                                        "\">log</a> for further information.";
                                error(new UnescapedFeedbackMessage(message));
                            } else {
                                // An exception's own message is shown as a plain, escaped error.
                                error(message);
                            }
                        }
                        AjaxUtils.refreshFeedback(target);
                    }
                };

        // Must run before addExtraComponentsToBorder, which reads the isRepoCreated flag set here.
        setTestAndRunNowButtonVisibility(immediateRunButtonHook, testTargetButton);

        testTargetButton.setOutputMarkupId(true);
        testTargetButton.add(new CssClass(new DefaultButtonStyleModel(testTargetButton)));
        configurationBorder.add(testTargetButton);
        configurationBorder.add(immediateRunButtonHook);

        ModalCloseLink modalCloseLink = new ModalCloseLink("cancel");
        TitledAjaxSubmitLink saveButton = getApplyButton();

        // add buttons to form
        replicationForm.add(modalCloseLink);
        replicationForm.add(saveButton);

        addExtraComponentsToBorder(configurationBorder, immediateRunButtonHook, isRepoCreated);

        StyledCheckbox syncDeletes = new StyledCheckbox("syncDeletes");
        syncDeletes.setTitle("Sync Deletes ");
        syncDeletes.setOutputMarkupId(true);
        configurationBorder.add(syncDeletes);
        configurationBorder.add(new SchemaHelpBubble("syncDeletes.help"));

        StyledCheckbox syncProperties = new StyledCheckbox("syncProperties");
        syncProperties.setTitle("Sync Properties");
        syncProperties.setOutputMarkupId(true);
        configurationBorder.add(syncProperties);
        configurationBorder.add(new SchemaHelpBubble("syncProperties.help"));

        TextField<String> pathPrefix = new TextField("pathPrefix");
        pathPrefix.setOutputMarkupId(true);
        configurationBorder.add(pathPrefix);
        configurationBorder.add(new SchemaHelpBubble("pathPrefix.help"));

        // Wraps the configuration fields in a fieldset border with an empty title.
        configurationBorder.add(new TitledBorderBehavior("fieldset-border", ""));
        replicationForm.add(configurationBorder);

        add(replicationForm);
        add(new CssClass("local-repo-replication-config"));
    }

    protected void validateTargetLicenseInfo() throws IOException {
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);

        // Counts active local replications for the repo key; on CREATE the new descriptor is not
        // yet counted, so one is added, e.g. 2 existing replications become 3 for the license
        // check.
        int numOfReplication = mutableDescriptor.getTotalNumOfActiveLocalReplication(
            replicationDescriptor.getRepoKey());
        int numOfLocalReplication = action.equals(CreateUpdateAction.CREATE) ? numOfReplication + 1 :
                numOfReplication;
        replicationAddon.validateTargetLicense(replicationDescriptor, repoDescriptor, numOfLocalReplication);
    }

    /**
     * Configure if the Run Now and Test Now buttons shall be visible
     *
     * @param immediateRunButtonHook
     * @param testTargetButton
     */
    private void setTestAndRunNowButtonVisibility(Component immediateRunButtonHook,
            TitledAjaxSubmitLink testTargetButton) {
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
        // Test and run-now are shown only when the add-on reports the repo path in its cache; the
        // result is also recorded in isRepoCreated.
        if (!replicationAddon.isRepoExistInCache(replicationDescriptor.getRepoPath())) {
            testTargetButton.setVisible(false);
            immediateRunButtonHook.setVisible(false);
            isRepoCreated = false;
        } else {
            testTargetButton.setVisible(true);
            immediateRunButtonHook.setVisible(true);
            isRepoCreated = true;
        }
    }

    /**
     *  Generate apply button component. This button will save all replication config data
     * @return TitledAjaxSubmitLink
     */
    private TitledAjaxSubmitLink getApplyButton() {
        TitledAjaxSubmitLink titledAjaxSubmitLink = new TitledAjaxSubmitLink("save", "Apply") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                try {
                    // Any exception thrown in this block, including from this cast, is reported as
                    // a feedback error below.
                    LocalReplicationDescriptor localReplication =
                            (LocalReplicationDescriptor) replicationDescriptor;
                    // Failed validation is the only path that leaves the dialog open, with the
                    // errors shown in the refreshed feedback.
                    if (!(validateReplicationData(localReplication, target))) {
                        AjaxUtils.refreshFeedback(target);
                        return;
                    }
                    // Only CREATE adds the descriptor to the mutable configuration; for UPDATE,
                    // the form's writes into the descriptor are the only change made here.
                    if (action.equals(CreateUpdateAction.CREATE)) {
                        mutableDescriptor.addLocalReplication(
                                (LocalReplicationDescriptor) replicationDescriptor);
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        log.warn("An error occurred during replication connection test", e);
                        String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                        message = "An error occurred, please review the <a href=\"" + systemLogsPage +
                                "\">log</a> for further information.";
                    }
                    error(new UnescapedFeedbackMessage(message));
                }
                AjaxUtils.refreshFeedback(target);
                // The dialog closes after a caught exception as well as after success; the error
                // stays in the refreshed feedback.
                close(target);
            }
        };
        titledAjaxSubmitLink.setOutputMarkupId(true);
        titledAjaxSubmitLink.add(new CssClass(new DefaultButtonStyleModel(titledAjaxSubmitLink)));

        return titledAjaxSubmitLink;
    }

    /**
     * Replication data validation. Replication not support same src to same dest at that time
     * @param localReplicationDescriptor: current handled replication descriptor
     * @param target AjaxRequestTarget
     * @return boolean
     */
    private boolean validateReplicationData(LocalReplicationDescriptor localReplicationDescriptor,
            AjaxRequestTarget target) {
        // A null or disabled descriptor skips every check, including password encryption, and
        // counts as valid.
        if (localReplicationDescriptor == null || !(localReplicationDescriptor.isEnabled())) {
            return true;
        }
        if (StringUtils.isBlank(localReplicationDescriptor.getUrl())) {
            error("Field 'Url' is required.");
            return false;
        }

        List<LocalReplicationDescriptor> localReplicationDescriptorList =
            mutableDescriptor.getLocalReplications();
        // A duplicate is a different descriptor with the same repo key and an equal URL; the
        // equals test excludes the edited descriptor itself. E.g. two entries for repo "libs" with
        // one URL fail, while re-saving the existing entry passes.
        for (LocalReplicationDescriptor existLocalReplicationDescriptor : localReplicationDescriptorList) {
            if (localReplicationDescriptor.getRepoKey().equals(existLocalReplicationDescriptor.getRepoKey())) {
                if (localReplicationDescriptor.getUrl().equals(existLocalReplicationDescriptor.getUrl()) &&
                        !localReplicationDescriptor.equals(existLocalReplicationDescriptor)) {
                    error("Replication 'Url' is already exist");
                    return false;
                }
            }
        }
        if (StringUtils.isBlank(localReplicationDescriptor.getUsername())) {
            error("Username is required.");
            AjaxUtils.refreshFeedback(target);
            return false;
        }
        // Zero is accepted; only negative timeouts are rejected.
        if(localReplicationDescriptor.getSocketTimeoutMillis() < 0){
            error("Socket Timeout must be positive or zero.");
            AjaxUtils.refreshFeedback(target);
            return false;
        }
        // Encryption happens only after every check passes, so a rejected submit leaves the
        // password as it was entered.
        localReplicationDescriptor.setPassword(
                CryptoHelper.encryptIfNeeded(localReplicationDescriptor.getPassword()));
        return true;
    }

    /**
     * Default leaves the form hook hidden; subclasses override to put their own components into
     * the form.
     */
    protected void addExtraComponentToForm(Form<R> form, Component formHook) {
        formHook.setVisible(false);
    }

    /**
     * No-op by default; overrides receive isRepoCreated to learn whether the add-on found the repo
     * path.
     */
    protected void addExtraComponentsToBorder(WebMarkupContainer border, Component immediateRunButtonHook,
            boolean isRepoCreated) {
    }

    /**
     * The offline warning is shown only for non-local repositories that are set offline.
     * @return boolean
     */
    protected boolean shouldDisplayOfflineRepoWarning() {
        // Local repositories never show the warning; any other descriptor is cast to
        // RemoteRepoDescriptor to read its offline flag, and a null descriptor shows nothing.
        if (repoDescriptor != null && !repoDescriptor.isLocal() &&
                ((RemoteRepoDescriptor) repoDescriptor).isOffline()) {
            return true;
        }
        return false;
    }
}
