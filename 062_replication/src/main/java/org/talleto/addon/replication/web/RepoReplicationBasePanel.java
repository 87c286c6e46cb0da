package org.talleto.addon.replication.web;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonStyleModel;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.services.cron.CronNextDatePanel;
import org.talleto.webapp.wicket.page.logs.SystemLogsPage;
import org.talleto.webapp.wicket.util.CronUtils;
import org.talleto.webapp.wicket.util.validation.CronExpValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base panel for a repository's replication settings, bound to a replication descriptor of type R.
 * The constructor only stores its arguments. A subclass must call construct() itself, after its
 * own fields are set, because construct() calls overridable hooks that may read those fields.
 */
public abstract class RepoReplicationBasePanel<R extends ReplicationBaseDescriptor> extends Panel {
    private static final Logger log = LoggerFactory.getLogger(RepoReplicationBasePanel.class);

    private Form replicationForm;
    private StyledCheckbox enabled;
    private WebMarkupContainer configurationBorder;
    private TextField<String> cronExpField;
    private Label cronExpWarningLabel;
    private RealRepoDescriptor repoDescriptor;

    protected R replicationDescriptor;

    //Whether the form is create/update
    protected CreateUpdateAction action;

    /**
     * Constructor.
     *
     * @param id                    markup id
     * @param replicationDescriptor replication descriptor
     * @param repoDescriptor        the parent repository descriptor
     * @param action                action enum
     */
    public RepoReplicationBasePanel(String id, R replicationDescriptor, RealRepoDescriptor repoDescriptor,
            CreateUpdateAction action) {
        super(id);
        this.replicationDescriptor = replicationDescriptor;
        this.repoDescriptor = repoDescriptor;
        this.action = action;
    }

    protected void construct() {
        add(new Label("descriptionLabel", getDescriptionLabel()));

        // The compound model binds each child id ("enabled", "cronExp", "syncDeletes",
        // "syncProperties", "pathPrefix") to the descriptor property of the same name, so these
        // ids must match the descriptor's properties.
        replicationForm = new SecureForm("replicationForm", new CompoundPropertyModel(replicationDescriptor));
        replicationForm.setOutputMarkupId(true);
        WebMarkupContainer formHook = new WebMarkupContainer("formHook");
        formHook.setOutputMarkupId(true);
        replicationForm.add(formHook);

        //Add any extra form component
        addExtraComponentToForm(replicationForm, formHook);

        cronExpWarningLabel = new Label("cronExpWarning",
                "The current cron expression would result in too frequent replication which may overload the system and " +
                        "impact performance.\n" + "It is advised to set a less frequent replication frequency, especially " +
                        "for large repositories.");
        // A placeholder tag is needed so that a label that starts hidden can still be shown later
        // by an ajax update.
        cronExpWarningLabel.setOutputMarkupPlaceholderTag(true);
        boolean shouldDisplayCronExpWarning = shouldDisplayCronExpWarning();
        cronExpWarningLabel.setVisible(shouldDisplayCronExpWarning);
        replicationForm.add(cronExpWarningLabel);

        Label offlineRepoWarning = new Label("offlineRepoWarning",
                "The current repository is set to Offline. in order to allow replication set it to online" +
                        " on the 'Basic Settings' tab.");
        offlineRepoWarning.setOutputMarkupPlaceholderTag(true);
        boolean shouldDisplayOfflineRepoWarning = shouldDisplayOfflineRepoWarning();
        offlineRepoWarning.setVisible(shouldDisplayOfflineRepoWarning);
        replicationForm.add(offlineRepoWarning);

        enabled = new StyledCheckbox("enabled");
        // This runs on a later request, after construct() has finished, so configurationBorder and
        // cronExpField are assigned by then even though they are created below.
        enabled.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean isChecked = enabled.isChecked();
                configurationBorder.setEnabled(isChecked);
                // The cron expression is mandatory only while replication is enabled, so a
                // disabled replication can be saved without one.
                cronExpField.setRequired(isChecked);

                onEnabledCheckboxClicked(target, isChecked, configurationBorder);

                target.add(replicationForm);
                // Re-rendering the form alone does not change the enabled state of the inputs
                // inside the border. Each input is toggled here one by one.
                visitChildren(target, isChecked);
            }
        });
        replicationForm.add(enabled);
        replicationForm.add(new SchemaHelpBubble("enabled.help"));

        configurationBorder = new WebMarkupContainer("configurationBorder");
        configurationBorder.setOutputMarkupId(true);

        cronExpField = new TextField<String>("cronExp");
        cronExpField.add(CronExpValidator.getInstance());
        cronExpField.setOutputMarkupId(true);
        configurationBorder.add(cronExpField);
        configurationBorder.add(new SchemaHelpBubble("cronExp.help"));
        cronExpField.setOutputMarkupId(true);
        // The behavior pushes the typed value into the descriptor before onUpdate runs, so the
        // warning check reads the new expression.
        cronExpField.add(new AjaxFormComponentUpdatingBehavior("onblur") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                cronExpWarningLabel.setVisible(shouldDisplayCronExpWarning());
                target.add(cronExpWarningLabel);
            }

        });
        configurationBorder.add(new CronNextDatePanel("cronNextDatePanel", cronExpField));

        // This starts as a hidden placeholder. A subclass may swap it for a real button in
        // addExtraComponentsToBorder, which requires reusing the same id.
        Component immediateRunButtonHook = new WebMarkupContainer("immediateRunButtonHook");
        immediateRunButtonHook.setVisible(false);
        immediateRunButtonHook.setOutputMarkupId(true);
        configurationBorder.add(immediateRunButtonHook);

        // As a submit link, it runs form validation and updates the model first. The test
        // therefore checks the values currently in the form, not the saved ones.
        TitledAjaxSubmitLink testTargetButton = new TitledAjaxSubmitLink("testTargetButton", "Test") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
                try {
                    replicationAddon.validateTargetIsDifferentInstance(replicationDescriptor, repoDescriptor);
                    info("Target is a valid Artifactory Pro instance.");
                } catch (Exception e) {
                    String message = e.getMessage();
                    // An exception with no message would otherwise show an empty error. Instead
                    // the stack trace is logged and the user gets a link to the system logs page.
                    // This is why only that feedback message is unescaped.
                    if (message == null) {
                        log.warn("An error occurred during replication connection test", e);
                        String systemLogsPage = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                        message = "An error occurred, please review the <a href=\"" + systemLogsPage +
                                "\">log</a> for further information.";
                        error(new UnescapedFeedbackMessage(message));
                    } else {
                        error(message);
                    }
                }
                AjaxUtils.refreshFeedback(target);
            }
        };
        testTargetButton.setOutputMarkupId(true);
        testTargetButton.add(new CssClass(new DefaultButtonStyleModel(testTargetButton)));
        // Only offered when editing an existing replication.
        testTargetButton.setVisible(action.equals(CreateUpdateAction.UPDATE));
        configurationBorder.add(testTargetButton);

        //Add any extra components to the configuration border
        addExtraComponentsToBorder(configurationBorder, immediateRunButtonHook);

        StyledCheckbox syncDeletes = new StyledCheckbox("syncDeletes");
        syncDeletes.setOutputMarkupId(true);
        configurationBorder.add(syncDeletes);
        configurationBorder.add(new SchemaHelpBubble("syncDeletes.help"));

        StyledCheckbox syncProperties = new StyledCheckbox("syncProperties");
        syncProperties.setOutputMarkupId(true);
        configurationBorder.add(syncProperties);
        configurationBorder.add(new SchemaHelpBubble("syncProperties.help"));

        TextField<String> pathPrefix = new TextField<String>("pathPrefix");
        pathPrefix.setOutputMarkupId(true);
        configurationBorder.add(pathPrefix);
        configurationBorder.add(new SchemaHelpBubble("pathPrefix.help"));

        replicationForm.add(configurationBorder);
        add(replicationForm);

        //If the repo replication is not enabled, should disable all the child elements
        if (!replicationDescriptor.isEnabled()) {
            visitChildren(null, false);
        }
    }

    protected abstract String getDescriptionLabel();

    /**
     * Called while the child panel is generating the replication form
     *
     * @param form     The form of the replication
     * @param formHook The placeholder component for extra form element
     */
    protected void addExtraComponentToForm(Form<R> form, Component formHook) {
        //Default implementation return invisible hook component
        formHook.setVisible(false);
    }

    /**
     * Indicate that the warning message for too frequent replication timing should be displayed
     *
     * @return True to display message, false to hide.
     */
    protected boolean shouldDisplayCronExpWarning() {
        String cronExp = replicationDescriptor.getCronExp();
        // No warning is shown for a disabled replication, whatever its cron expression.
        return replicationDescriptor.isEnabled() &&
                CronUtils.isCronIntervalLessThanMinimum(cronExp);
    }

    /**
     * Indicate that the warning message for replication on offline repository should be displayed.
     * 
     * @return
     * True to display message, false to hide.
     */
    protected boolean shouldDisplayOfflineRepoWarning() {
        // Every non-local repository is cast to RemoteRepoDescriptor. Any other non-local
        // RealRepoDescriptor would throw ClassCastException here.
        return repoDescriptor != null && !repoDescriptor.isLocal()
                && ((RemoteRepoDescriptor)repoDescriptor).isOffline();
    }

    /**
     * This implementation adds no extra components.
     *
     *
     *  @param border        The configuration border panel
     * @param runNowHook    The button location to add extra button
     */
    protected void addExtraComponentsToBorder(
            WebMarkupContainer border, Component runNowHook) {
    }

    /**
     * Is Called after the enabled checkbox has been clicked, and the panel update happened
     * Subclass can implement their specific logic here, and again update other component if needed
     *
     * @param target               the ajax target
     * @param checked              checkbox status
     * @param configurationBorder: configuration border consisting main part of the panel
     */
    protected void onEnabledCheckboxClicked(AjaxRequestTarget target, boolean checked,
            WebMarkupContainer configurationBorder) {
        // If need to display warnings update the label and add it to the ajax target
        boolean displayCronExpWarning = shouldDisplayCronExpWarning();
        // The form is only re-rendered when the warning's visibility actually changes.
        if (displayCronExpWarning != cronExpWarningLabel.isVisible()) {
            cronExpWarningLabel.setVisible(displayCronExpWarning);
            target.add(replicationForm);
        }
    }

    /**
     * This walks every descendant of configurationBorder and enables or disables only input-like
     * components. Help bubbles, labels and the next-date panel are left alone. The "enabled"
     * checkbox sits outside the border, so it is never disabled by this. With a null target, only
     * the state changes and nothing is queued for ajax rendering.
     */
    private void visitChildren(final AjaxRequestTarget target, final boolean checked) {
        configurationBorder.visitChildren(new IVisitor<Component, Void>() {
            @Override
            public void component(Component component, IVisit<Void> visit) {
                boolean acceptedInstance = false;
                // PasswordTextField is a TextField subclass, so it is toggled too.
                if (component instanceof TextField || component instanceof StyledCheckbox ||
                        component instanceof DropDownChoice || component instanceof TitledAjaxSubmitLink) {
                    component.setEnabled(checked);
                    acceptedInstance = true;
                }

                if (acceptedInstance && target != null) {
                    target.add(component);
                }
            }
        });
    }
}
