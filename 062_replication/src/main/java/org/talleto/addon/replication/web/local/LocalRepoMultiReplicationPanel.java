/*
 * Builds the replication settings panel for one local repository that may push to several targets.
 * Replications are read from the mutable central config and filtered by this repository's key.
 * They are shown in a table whose rows each hold a link, an enable checkbox and a remove button,
 * while a shared cron expression and event-replication checkbox copy their values into every
 * listed replication. getCurrentLocalReplications supplies that list and also sets the initial
 * cron and event values and the table/empty-row flag, so it must run before the fields that read
 * them are built. Adding and editing open a modal; on close the shared values are copied over, the
 * table is repainted and target licenses are checked, with results shown as feedback warnings.
 */
package org.talleto.addon.replication.web.local;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.ListDataProvider;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.web.RepoReplicationBasePanel;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonStyleModel;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.services.cron.CronNextDatePanel;
import org.talleto.webapp.wicket.page.logs.SystemLogsPage;
import org.talleto.webapp.wicket.util.validation.CronExpValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inherited replicationDescriptor supplies the repository key that every lookup here filters
 * on, and is the model object of the form.
 */
public class LocalRepoMultiReplicationPanel extends RepoReplicationBasePanel<LocalReplicationDescriptor> {
    /**
     * Used only when a caught exception has no message, so the stack trace is kept in the log
     * while the user sees a link to the logs page.
     */
    static final Logger log = LoggerFactory.getLogger(LocalRepoMultiReplicationPanel.class);
    /**
     * Holds every local replication in the configuration; reads, removals and license counts all
     * go against it, so each table rebuild reflects its current contents.
     */
    MutableCentralConfigDescriptor mutableDescriptor;
    /**
     * Reused as the component id of the replication panels placed in the modal window.
     */
    String panelId;
    LocalRepoDescriptor repoDescriptor;
    private CreateUpdateAction action;
    /**
     * Holds the cron field, event checkbox, add button and both table views; its markup id lets
     * one Ajax response repaint all of them together.
     */
    private WebMarkupContainer configurationBorder;
    private Label cronExpWarningLabel;
    private TextField<String> cronExp;
    /**
     * Replaced with a fresh instance on each refresh, because its data provider wraps the list
     * captured when it was built.
     */
    private DataView dataView;
    /**
     * Placeholder table shown instead of dataView when the repository has no replications.
     */
    private DataView emptyDataView;
    private StyledCheckbox enableEventReplication;
    /**
     * Set as a side effect of getCurrentLocalReplications from the last matching replication; for
     * example, if two replications hold cron values A and B in that order, the field starts with
     * B.
     */
    private boolean enableEventReplicationInitialValue;
    private String cronExpInitialValue;
    /**
     * Set by getCurrentLocalReplications from the unfiltered match count and read by
     * setTableDataViewVisibility to choose which table is visible.
     */
    private boolean hasDataInTableView;

    public LocalRepoMultiReplicationPanel(String panelId, LocalRepoDescriptor repoDescriptor,
                                          LocalReplicationDescriptor replicationDescriptor,
                                          MutableCentralConfigDescriptor mutableDescriptor,
                                          CreateUpdateAction action) {
        super(panelId, replicationDescriptor, repoDescriptor, action);
        this.panelId = panelId;
        this.repoDescriptor = repoDescriptor;
        this.action = action;
        this.mutableDescriptor = mutableDescriptor;

        // Must run before construct, since getCurrentLocalReplications compares each stored
        // replication's key with replicationDescriptor.getRepoKey(); an existing key is kept and
        // only an absent one is filled in.
        updateRepoKeyName(repoDescriptor, replicationDescriptor);
        construct();
        add(new CssClass("local-repo-replication-config"));

    }

    /**
     * Gives the replication descriptor this repository's key when it has none, so the filtering
     * and the new descriptors made by openReplicationModal share a key.
     */
    private void updateRepoKeyName(LocalRepoDescriptor repoDescriptor,
                                   LocalReplicationDescriptor replicationDescriptor) {
        if (replicationDescriptor.getRepoKey() == null) {
            replicationDescriptor.setRepoKey(repoDescriptor.getKey());
        }
    }

    @Override
    protected String getDescriptionLabel() {
        return "Replication allows scheduled" +
                ", push synchronization of content" +
                " and metadata to another local repository on" +
                " a remote Artifactory instance.";
    }

    @Override
    protected void construct() {
        // Building the form first also runs the list lookup, which sets the values the form fields
        // start with.
        Form multiReplicationForm = getFormComponent();
        Label labelMultiReplicationComponent = getDescriptionLabelComponent();
        add(labelMultiReplicationComponent);
        add(multiReplicationForm);
    }

    private Label getDescriptionLabelComponent() {
        return new Label("descriptionLabel", getDescriptionLabel());
    }

    /**
     * The steps run in a fixed order: the table view is built before the cron field and the event
     * checkbox because building it sets cronExpInitialValue and
     * enableEventReplicationInitialValue, and before the border because it sets
     * hasDataInTableView.
     */
    private Form getFormComponent() {
        // Created first so the form can add it and the cron field's blur handler can toggle and
        // repaint it.
        setCronExpWarnLabel();
        dataView = getTableDataView();
        emptyDataView = getEmptyTableDataView();
        setCronExpField();
        // This local shadows the field of the same name, but both refer to the checkbox the method
        // just created.
        StyledCheckbox enableEventReplication = getEnableEventReplicationCheckBox();
        TitledAjaxSubmitLink addButton = getAddButton();
        // Shows the add link for any action, overriding the UPDATE-only visibility set inside
        // getAddButton.
        addButton.setVisible(true);
        setConfigurationBorder(enableEventReplication, addButton);
        Component formHook = getFormHook();
        return setMultiReplicationForm(formHook);
    }

    /**
     * Groups the shared settings and both tables in one container, so a single
     * target.add(configurationBorder) refreshes everything the add, edit and remove actions can
     * change.
     */
    private void setConfigurationBorder(StyledCheckbox enableEventReplication, TitledAjaxSubmitLink addButton) {
        configurationBorder = new WebMarkupContainer("configurationBorder");
        configurationBorder.setOutputMarkupId(true);
        configurationBorder.add(cronExp);
        configurationBorder.add(new SchemaHelpBubble("cronExp.help"));
        configurationBorder.add(new HelpBubble("nextReplication.help",
                "Next Replication Time is Calculated Based on Cron Expression\n"));
        // Receives the cron field itself, so the next-run date panel is tied to that input.
        configurationBorder.add(new CronNextDatePanel("cronNextDatePanel", cronExp));
        configurationBorder.add(enableEventReplication);
        configurationBorder.add(new SchemaHelpBubble("enableEventReplication.help"));
        configurationBorder.add(addButton);
        // Chooses which table is visible before both are added, using the flag left by the earlier
        // list lookup.
        setTableDataViewVisibility();
        configurationBorder.add(dataView);
        configurationBorder.add(emptyDataView);
    }

    /**
     * Exactly one of the two views is visible at a time: the real rows when the repository has
     * replications, otherwise the placeholder row.
     */
    private void setTableDataViewVisibility() {
        if(hasDataInTableView) {
            dataView.setVisible(true);
            emptyDataView.setVisible(false);
        } else {
            dataView.setVisible(false);
            emptyDataView.setVisible(true);
        }
    }

    /**
     * The checkbox starts from the event setting of the last matching replication; each click
     * writes the new state into every replication the current list returns.
     */
    private StyledCheckbox getEnableEventReplicationCheckBox() {
        enableEventReplication = new
                StyledCheckbox("enableEventReplication", Model.of(enableEventReplicationInitialValue));
        enableEventReplication.setTitle("Enable Event Replication");
        enableEventReplication.setOutputMarkupId(true);
        enableEventReplication.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean isChecked = enableEventReplication.isChecked();
                // Without an HA license the list holds only the last replication, so only that one
                // is changed.
                for (LocalReplicationDescriptor localReplicationDescriptor : getCurrentLocalReplications()) {
                    localReplicationDescriptor.setEnableEventReplication(isChecked);
                }
            }
        });
        return enableEventReplication;
    }

    /**
     * The field starts from the cron value of the last matching replication, and CronExpValidator
     * checks what the user types.
     */
    private void setCronExpField() {
        cronExp = new TextField<>("cronExp", Model.of(cronExpInitialValue));
        cronExp.add(CronExpValidator.getInstance());
        cronExp.setOutputMarkupId(true);
        // Wicket calls onUpdate only after conversion and validation pass, so an expression the
        // validator rejects is never copied into the replications.
        cronExp.add(new AjaxFormComponentUpdatingBehavior("onblur") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                cronExpWarningLabel.setVisible(shouldDisplayCronExpWarning());
                for (LocalReplicationDescriptor localReplicationDescriptor : getCurrentLocalReplications()) {
                    // Copies the raw input text into each replication in the current list, which
                    // is a single replication without an HA license.
                    localReplicationDescriptor.setCronExp(cronExp.getValue());
                }
                // The warning label renders a placeholder tag, which lets this Ajax update show it
                // again after it was hidden.
                target.add(cronExpWarningLabel);
            }
        });
    }

    /**
     * The form's CompoundPropertyModel wraps the inherited replicationDescriptor, while the cron
     * and checkbox fields carry their own models and write to the descriptors by hand.
     */
    private Form setMultiReplicationForm(Component formHook) {
        Form multiReplicationForm =
                new SecureForm<LocalReplicationDescriptor>("multiReplicationForm",
                        new CompoundPropertyModel<>(replicationDescriptor));
        multiReplicationForm.add(formHook);
        multiReplicationForm.add(cronExpWarningLabel);
        addExtraComponentToForm(multiReplicationForm, formHook);
        multiReplicationForm.setOutputMarkupId(true);
        multiReplicationForm.add(configurationBorder);
        return multiReplicationForm;
    }

    private Component getFormHook() {
        Component formHook = new WebMarkupContainer("formHook");
        formHook.setOutputMarkupId(true);
        return formHook;
    }

    private void setCronExpWarnLabel() {
        cronExpWarningLabel = new Label("cronExpWarning",
                "The current cron expression would result in too frequent replication which may overload the system" +
                        " and impact performance.\nIt is advised to set a less frequent replication frequency, " +
                        "especially for large repositories.");
        // Without a placeholder tag a hidden label would leave no element that Ajax could later
        // replace to make it visible.
        cronExpWarningLabel.setOutputMarkupPlaceholderTag(true);
        cronExpWarningLabel.setVisible(shouldDisplayCronExpWarning());
    }

    /**
     * Backed by a one-element list, so it always renders exactly one row whose three labels each
     * show the text "empty".
     */
    private DataView<String> getEmptyTableDataView() {
        @SuppressWarnings({"unchecked"})
        List<String> localReplicationDescriptorList = new ArrayList<>();
        localReplicationDescriptorList.add("empty");
        DataView emptyDataView =
                new DataView<String>("emptyRows", new ListDataProvider(localReplicationDescriptorList)) {
                    @Override
                    protected void populateItem(final Item<String> item) {
                        String emptyString = item.getModelObject();
                        item.add(new Label("emptyUrl", emptyString));
                        item.add(new Label("emptyCheckBox", emptyString));
                        item.add(new Label("emptyButton", emptyString));
                    }
                };
        return emptyDataView;
    }

    /**
     * Wraps a new list returned by getCurrentLocalReplications; later additions or removals in the
     * config are not seen until refreshConfigurationBorder builds a new view.
     */
    @SuppressWarnings({"unchecked"})
    private DataView<LocalReplicationDescriptor> getTableDataView() {
        List<LocalReplicationDescriptor> localReplicationDescriptorList = getCurrentLocalReplications();
        DataView dataView =
                new DataView<LocalReplicationDescriptor>("rows", new ListDataProvider(localReplicationDescriptorList)) {
                    @Override
                    protected void populateItem(final Item<LocalReplicationDescriptor> item) {
                        final LocalReplicationDescriptor localReplicationDescriptor = item.getModelObject();
                        // Each row gets a modal link to edit the replication, its own enable
                        // checkbox and a remove button, all bound to that row's descriptor object.
                        AjaxLink urlLabel = getUrl(localReplicationDescriptor);
                        StyledCheckbox enableCheckBox = getEnabled(localReplicationDescriptor);
                        AjaxSubmitLink removeButton = getRemoveButton(localReplicationDescriptor);
                        item.add(urlLabel);
                        item.add(enableCheckBox);
                        item.add(removeButton);
                    }
                };
        dataView.setOutputMarkupId(true);
        return dataView;
    }

    /**
     * The checkbox starts from the replication's enabled flag; a click stores the new state on the
     * descriptor at once, then checks whether the enabled targets' licenses allow multi-push.
     */
    private StyledCheckbox getEnabled(final LocalReplicationDescriptor localReplicationDescriptor) {
        final StyledCheckbox styledCheckbox =
                new StyledCheckbox("enabled", Model.of(localReplicationDescriptor.isEnabled()));
        styledCheckbox.setTitle("");
        styledCheckbox.setOutputMarkupId(true);
        styledCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean isChecked = styledCheckbox.isChecked();
                // Written before validation, so the license check and the active-replication count
                // already see the new state.
                localReplicationDescriptor.setEnabled(isChecked);
                AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
                List<LocalReplicationDescriptor> localReplicationList = getCurrentLocalReplications();
                try {
                    if(!localReplicationList.isEmpty()) {
                        // Counts the active replications for this repository key; the count is
                        // passed to every per-target license check.
                        int numOfReplication = mutableDescriptor.getTotalNumOfActiveLocalReplication(
                                replicationDescriptor.getRepoKey()
                        );
                        // Adds the feedback panel to the response even when validation produces no
                        // warning, so earlier messages are refreshed.
                        AjaxUtils.refreshFeedback(target);
                        validateAllTargetReplicationLicenses(target, replicationAddon, localReplicationList, numOfReplication);
                    }
                } catch(Exception e) {
                    // A missing message is logged with its stack trace and replaced by a link to
                    // the logs page, but only the exact multi-push license message is shown to the
                    // user; every other error is dropped here.
                    String message = e.getMessage();
                    if (message == null) {
                        log.warn("An error occurred during replication connection test", e);
                        String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                        message =
                                "An error occurred, please review the <a href=\"" + systemLogsPage + "\">log</a>" +
                                        " for further information.";
                    }
                    if(message.equals("Multi Push Replication is supported for targets with an enterprise license only")) {
                        warn(new UnescapedFeedbackMessage(message));
                        AjaxUtils.refreshFeedback(target);
                    }

                }
            }
        });
        return styledCheckbox;
    }

    /**
     * Removes this row's replication from the config and rebuilds the table; any failure becomes
     * an error message that may contain HTML.
     */
    private AjaxSubmitLink getRemoveButton(final LocalReplicationDescriptor localReplicationDescriptor) {
        AjaxSubmitLink titledAjaxSubmitLink = new AjaxSubmitLink("removeButton") {
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                try {
                    mutableDescriptor.removeLocalReplication(localReplicationDescriptor);
                    // The button's parent is the row item, whose parent is the data view, whose
                    // parent is the configuration border.
                    WebMarkupContainer updateConfigurationBorder = (WebMarkupContainer) getParent().getParent().getParent();
                    refreshConfigurationBorder(target, updateConfigurationBorder);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        log.warn("An error occurred during replication connection test", e);
                        String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                        message =
                                "An error occurred, please review the <a href=\"" + systemLogsPage + "\">log</a>" +
                                        " for further information.";
                    }
                    error(new UnescapedFeedbackMessage(message));
                }
                // Runs after both success and failure so any error message reaches the page.
                AjaxUtils.refreshFeedback(target);
            }

            @Override
            protected void onError(AjaxRequestTarget target, Form<?> form) {
                super.onError();
                AjaxUtils.refreshFeedback();
            }
        };
        titledAjaxSubmitLink.setOutputMarkupId(true);
        titledAjaxSubmitLink.setVisible(action.equals(CreateUpdateAction.UPDATE));
        titledAjaxSubmitLink.add(new CssClass("remove-rep"));
        // Shows the remove link for any action, overriding the UPDATE-only visibility set just
        // above.
        titledAjaxSubmitLink.setVisible(true);
        return titledAjaxSubmitLink;
    }

    @SuppressWarnings({"unchecked"})
    final void refreshConfigurationBorder(AjaxRequestTarget target, WebMarkupContainer updateConfigurationBorder) {
        updateConfigurationBorder.remove(dataView);
        dataView = getTableDataView();
        setTableDataViewVisibility();
        updateConfigurationBorder.add(dataView);
        setTableDataViewVisibility();
        target.add(updateConfigurationBorder);
    }

    /**
     * Opens a modal for a new replication; without an HA license a repository that already has one
     * replication is refused, for example one existing entry gives size 1, which hits the limit
     * and returns with an error.
     */
    private TitledAjaxSubmitLink getAddButton() {
        TitledAjaxSubmitLink titledAjaxSubmitLink = new TitledAjaxSubmitLink("add", "Add") {
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                try {
                    List<LocalReplicationDescriptor> localReplicationDescriptorList = getCurrentLocalReplications();
                    AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                    if(!addonsManager.isHaLicensed()){
                        if(localReplicationDescriptorList.size() >= 1) {
                            error("Multi-push replication is only available with an Enterprise license.");
                            AjaxUtils.refreshFeedback(target);
                            return;
                        }
                    }
                    // The close callback is set after the modal is shown and runs when the window
                    // is closed.
                    ModalHandler modalHandler = ModalHandler.getInstanceFor(this);
                    openReplicationModal(target, modalHandler);
                    modalHandler.setWindowClosedCallback(new ModalWindow.WindowClosedCallback() {
                        @SuppressWarnings("unchecked")
                        public void onClose(AjaxRequestTarget target) {
                            // The add link sits directly in the configuration border, so its
                            // parent is the border.
                            WebMarkupContainer updateConfigurationBorder = (WebMarkupContainer) getParent();
                            // Copies the shared cron and event values into every listed
                            // replication, including one just created, before the table is rebuilt
                            // and licenses are checked.
                            updateCronExpAndEventReplicationData(updateConfigurationBorder);
                            refreshConfigurationBorder(target, updateConfigurationBorder);
                            validateIfTargetLicenseSupportMultiPush(target);
                        }
                    });
                }catch(Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        log.warn("An error occurred during Adding Repository Replication", e);
                        String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                        message =
                                "An error occurred, please review the <a href=\"" + systemLogsPage + "\">log</a>" +
                                        " for further information.";
                    }
                    error(new UnescapedFeedbackMessage(message));
                }
                AjaxUtils.refreshFeedback(target);
            }
        };
        titledAjaxSubmitLink.add(new CssClass(new DefaultButtonStyleModel(titledAjaxSubmitLink)));
        titledAjaxSubmitLink.setVisible(action.equals(CreateUpdateAction.UPDATE));
        titledAjaxSubmitLink.setOutputMarkupId(true);
        return titledAjaxSubmitLink;
    }

    /**
     * Runs the license check for all enabled targets of this repository, showing only the exact
     * multi-push license message as a warning when a check throws.
     */
    final void validateIfTargetLicenseSupportMultiPush(AjaxRequestTarget target) {
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
        try {
            List<LocalReplicationDescriptor> localReplicationList = getCurrentLocalReplications();
            if(!localReplicationList.isEmpty()) {
                // Skipped when the repository has no replications, so no count or license check
                // runs.
                int numOfReplication = mutableDescriptor.getTotalNumOfActiveLocalReplication(
                        replicationDescriptor.getRepoKey()
                );
                validateAllTargetReplicationLicenses(target, replicationAddon, localReplicationList, numOfReplication);
            }
        }catch(Exception e) {
            String message = e.getMessage();
            if (message == null) {
                log.warn("An error occurred during replication connection test", e);
                String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                message =
                        "An error occurred, please review the <a href=\"" + systemLogsPage + "\">log</a>" +
                                " for further information.";
            }
            if(message.equals("Multi Push Replication is supported for targets with an enterprise license only")) {
                warn(new UnescapedFeedbackMessage(message));
                AjaxUtils.refreshFeedback(target);
            }
        }
    }

    /**
     * Counts the enabled replications, the targets rejected with the multi-push license message
     * and those that pass, then warns. For example, 3 enabled and 3 rejected shows the
     * enterprise-only message; 3 enabled and 3 passing shows nothing; 3 enabled with 1 rejected
     * shows the note; none enabled gives 0 and 0 and returns quietly.
     */
    private void validateAllTargetReplicationLicenses(AjaxRequestTarget target,
                                                      ReplicationAddon replicationAddon,
                                                      List<LocalReplicationDescriptor> localReplicationList,
                                                      int numOfReplication) {
        int numOfActiveReplication = 0;
        int numOfTargetFailured = 0;
        int numberOfTargetSucceeded = 0;
        for(LocalReplicationDescriptor localReplication : localReplicationList) {
            try {
                // Disabled replications add to none of the three counters.
                if(!localReplication.isEnabled()) {
                    continue;
                }
                numOfActiveReplication++;
                replicationAddon.validateTargetLicense(localReplication, repoDescriptor, numOfReplication);
                numberOfTargetSucceeded++;
            } catch(Exception error) {
                String message = error.getMessage();
                // Exceptions with any other message add to neither counter, so 2 enabled with 1
                // pass and 1 other error leads to the note.
                if ("Multi Push Replication is supported for targets with an enterprise license only".equals(message)) {
                    numOfTargetFailured++;
                }
            }
        }

        String failureMessage;
        // The nonzero check keeps a repository with no enabled replications from being reported as
        // fully rejected.
        if((numOfActiveReplication == numOfTargetFailured) && (numOfActiveReplication != 0)) {
            failureMessage = "Multi Push Replication is supported for targets with an enterprise license only";
        } else if(numOfActiveReplication == numberOfTargetSucceeded) {
            return;
        } else {
            failureMessage = "Note: Multi-push replication will only work for target servers with Enterprise license";
        }
        warn(new UnescapedFeedbackMessage(failureMessage));
        AjaxUtils.refreshFeedback(target);
    }

    /**
     * Builds a new enabled descriptor with this repository's key and shows it in the modal in
     * CREATE mode, using the same panel type that edits existing rows.
     */
    final void openReplicationModal(AjaxRequestTarget target, ModalHandler modalHandler) {
        LocalReplicationDescriptor newLocalReplicationDescriptor = new LocalReplicationDescriptor();
        newLocalReplicationDescriptor.setRepoKey(replicationDescriptor.getRepoKey());
        newLocalReplicationDescriptor.setEnabled(true);
        modalHandler.setModalPanel(
                new LocalRepoReplicationPanel(panelId, repoDescriptor, newLocalReplicationDescriptor,
                        mutableDescriptor, CreateUpdateAction.CREATE)
        );
        ModalHandler.resizeAndCenterCurrent();
        modalHandler.show(target);
    }

    @SuppressWarnings({"unchecked"})
    final void updateCronExpAndEventReplicationData(WebMarkupContainer updateConfigurationBorder) {
        List<LocalReplicationDescriptor> localReplicationDescriptorList = getCurrentLocalReplications();
        TextField<String> cronExpFieldAdd =
                (TextField<String>)
                        updateConfigurationBorder.get("cronExp");
        StyledCheckbox enableEventReplicationAdd =
                (StyledCheckbox)
                        updateConfigurationBorder.get("enableEventReplication");
        if(cronExpFieldAdd != null) {
            String cronExpValue = cronExpFieldAdd.getValue();
            String enableEventReplication = enableEventReplicationAdd.getValue();
            for(LocalReplicationDescriptor localReplicationDescriptor : localReplicationDescriptorList) {
                localReplicationDescriptor.setCronExp(cronExpValue);
                // Boolean.valueOf is true only for the text "true", ignoring case; any other
                // value, including null, gives false.
                localReplicationDescriptor.setEnableEventReplication(Boolean.valueOf(enableEventReplication));
            }
        }
    }

    /**
     * The link opens the replication in the modal in UPDATE mode; on close the shared settings are
     * copied into all replications and the border is repainted without rebuilding the rows.
     */
    private AjaxLink getUrl(final LocalReplicationDescriptor localReplicationDescriptor) {
        AjaxLink link = new AjaxLink("link") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                ModalHandler modalHandler = ModalHandler.getInstanceFor(this);
                // The modal edits this row's descriptor object itself, so changes made there are
                // visible to this table without reloading it.
                modalHandler.setModalPanel(new LocalRepoReplicationPanel(panelId, repoDescriptor,
                        localReplicationDescriptor, mutableDescriptor, CreateUpdateAction.UPDATE));
                ModalHandler.resizeAndCenterCurrent();
                modalHandler.add(new CssClass("local-repo-replication-config"));
                modalHandler.show(target);
                modalHandler.setWindowClosedCallback(new ModalWindow.WindowClosedCallback() {
                    @SuppressWarnings("unchecked")
                    public void onClose(AjaxRequestTarget target) {
                        // The link's parent is the row item, then the data view, then the
                        // configuration border.
                        WebMarkupContainer updateConfigurationBorder =
                                (WebMarkupContainer) getParent().getParent().getParent();
                        updateCronExpAndEventReplicationData(updateConfigurationBorder);
                        target.add(updateConfigurationBorder);
                    }
                });
            }
        };
        // The model reads the URL on each render, so a URL changed in the modal shows after the
        // repaint.
        link.add(new Label("urlLabel", new Model<String>() {
            @Override
            public String getObject() {
                return localReplicationDescriptor.getUrl();
            }
        }));
        link.setOutputMarkupId(true);
        // Unlike the label, the title attribute holds the URL as it was when the row was built.
        link.add(AttributeModifier.append("title", localReplicationDescriptor.getUrl()));
        return link;
    }

    /**
     * Returns the replications whose key matches this repository's key, in config order. While
     * scanning it records the last match's cron and event values as the initial field values, and
     * it sets hasDataInTableView from the full match count.
     */
    final List<LocalReplicationDescriptor> getCurrentLocalReplications() {
        List<LocalReplicationDescriptor> localReplicationDescriptors = mutableDescriptor.getLocalReplications();
        List<LocalReplicationDescriptor> currentLocalReplicationDescriptors = new ArrayList<>();
        List<LocalReplicationDescriptor> singleLocalReplicationDescriptors = new ArrayList<>();
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        for(LocalReplicationDescriptor localReplicationDescriptor : localReplicationDescriptors) {
            // Calls equals on each stored replication's key, so every replication in the config is
            // expected to carry a key.
            if(localReplicationDescriptor.getRepoKey().equals(replicationDescriptor.getRepoKey())) {
                currentLocalReplicationDescriptors.add(localReplicationDescriptor);
                enableEventReplicationInitialValue = localReplicationDescriptor.isEnableEventReplication();
                cronExpInitialValue = localReplicationDescriptor.getCronExp();
            }
        }
        // Without an HA license only the last replication of this repository is returned
        if(!addonsManager.isHaLicensed()) {
            // With three matches A, B and C this returns only C, while the table flag still comes
            // from all three.
            int numOfLocalRepo = currentLocalReplicationDescriptors.size();
            if(numOfLocalRepo > 0) {
                singleLocalReplicationDescriptors.add(currentLocalReplicationDescriptors.get(numOfLocalRepo - 1));
                setDataInTableViewIndicator(currentLocalReplicationDescriptors);
                return singleLocalReplicationDescriptors;
            }
        }
        setDataInTableViewIndicator(currentLocalReplicationDescriptors);
        return currentLocalReplicationDescriptors;
    }

    /**
     * The flag is true when at least one replication matched and false for an empty list.
     */
    private void setDataInTableViewIndicator(List<LocalReplicationDescriptor> currentLocalReplicationDescriptors) {
        if (currentLocalReplicationDescriptors.size() > 0) {
            hasDataInTableView = true;
        } else {
            hasDataInTableView = false;
        }
    }
}
