/*
 * Builds the modal form that creates a new license or edits an existing one, bound to an
 * ArtifactLicenseModel. The constructor places the fields inside a titled border. It then adds a
 * save link whose handler writes the model through LicensesService, records the change with
 * AccessLogger, closes the dialog and refreshes whichever parent panel opened it. The parent may
 * be null, in which case only the feedback is refreshed. The form, inherited from
 * CreateUpdatePanel, is attached to the panel at the end of the constructor.
 */
package org.talleto.addon.license.ui.config;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.addon.license.ui.build.BuildLicensesPanel;
import org.talleto.api.license.ArtifactLicenseModel;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.behavior.linkable.LinkableBehavior;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.security.AccessLogger;
import org.talleto.webapp.wicket.util.validation.LicensesPatternValidator;

public class LicenseCreateUpdatePanel extends CreateUpdatePanel<ArtifactLicenseModel> {

    @SpringBean
    private LicensesService licensesService;

    public LicenseCreateUpdatePanel(CreateUpdateAction action, ArtifactLicenseModel entity, final Panel parent) {
        super(action, entity);
        setWidth(510);

        // main border
        TitledBorder border = new TitledBorder("border");
        form.add(border);

        //Name field
        TextField<String> name = new TextField<String>("name");
        setDefaultFocusField(name);
        // The key can be typed only on create; updates keep it fixed because the list panel
        // identifies entries by name, for example when deleting.
        name.setEnabled(isCreate());
        name.setRequired(true);
        name.add(new LicensesPatternValidator());
        border.add(name);
        border.add(new HelpBubble("name.help", new ResourceModel("name.help")));

        TextArea longName = new TextArea("longName");
        border.add(longName);
        border.add(new HelpBubble("longName.help", new ResourceModel("longName.help")));

        //Text Area
        TextArea url = new TextArea("url");
        url.add(new LinkableBehavior());
        border.add(url);
        border.add(new HelpBubble("url.help", new ResourceModel("url.help")));

        //Text Area
        TextArea comments = new TextArea("comments");
        border.add(comments);
        border.add(new HelpBubble("comments.help", new ResourceModel("comments.help")));

        //Text Area
        TextArea regexp = new TextArea("regexp");
        border.add(regexp);
        border.add(new HelpBubble("regexp.help", new ResourceModel("regexp.help")));

        //Checkbox
        StyledCheckbox approved = new StyledCheckbox("approved");
        approved.setTitle("Approved");
        border.add(approved);

        // create the submit and "cancel" buttons
        TitledAjaxSubmitLink submitLink = new TitledAjaxSubmitLink("submit", "Save", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // By the time onSubmit runs, Wicket has already copied the field values into the
                // form's model object, which is cast back to the license model here.
                ArtifactLicenseModel artifactLicensesInfo = (ArtifactLicenseModel) form.getModelObject();
                try {
                    // In case of create
                    if (isCreate()) {
                        // The service call comes first, so if it throws, none of the logging or
                        // list changes below happen and the exception message goes to this
                        // dialog's feedback.
                        licensesService.addLicenseInfo(artifactLicensesInfo.buildLicenseInfo());
                        if (artifactLicensesInfo.isApproved()) {
                          AccessLogger.approved(
                              "License " + artifactLicensesInfo.getName() + " was approved");
                        } else {
                          AccessLogger.disapproved(
                              "License " + artifactLicensesInfo.getName() +
                                  " was disapproved");
                        }
                        // When a parent is given, the create path treats it as a LicensesPanel and
                        // appends the new row to its backing list, so the table shows it without
                        // reloading from the service.
                        if (parent != null) {
                            ((LicensesPanel) parent).getList().add(artifactLicensesInfo);
                        }

                        AccessLogger.created(
                            "Successfully created license '" + artifactLicensesInfo.getName() + "'");
                    } else {
                        // In case of update
                        licensesService.updateLicenseInfo(artifactLicensesInfo.buildLicenseInfo());
                        AccessLogger.updated(
                            "Successfully updated license '" + artifactLicensesInfo.getName() +
                                "'");
                    }

                    // Success is reported on the parent's feedback because the dialog is closed
                    // right after.
                    if (parent != null) {
                        parent.info("License status updated successfully");
                    }

                    // Reached only when the save did not throw; on failure the dialog stays open
                    // with the error shown.
                    ModalHandler.closeCurrent(target);
                } catch (Exception e) {
                    error(e.getMessage());
                }
                // The parent is refreshed whether or not the save succeeded. A LicensesPanel only
                // needs its table redrawn; a BuildLicensesPanel is also told about the saved
                // license and gets both its table and its form redrawn.
                if (parent != null) {
                    if (parent instanceof LicensesPanel) {
                        target.add(((LicensesPanel) parent).getTable());
                    } else if (parent instanceof BuildLicensesPanel) {
                        BuildLicensesPanel buildLicensesPanel = (BuildLicensesPanel) parent;
                        buildLicensesPanel.licenseUpdated(artifactLicensesInfo.buildLicenseInfo());
                        target.add(buildLicensesPanel.getTable());
                        target.add(buildLicensesPanel.get("form"));
                    }
                }
                // Feedback is refreshed last so that messages from both the success and the error
                // branch reach the page.
                AjaxUtils.refreshFeedback(target);
            }
        };

        // Cancel closes the dialog without submitting the form, so nothing typed is saved.
        TitledAjaxLink cancelLink = new TitledAjaxLink("Cancel") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                ModalHandler.closeCurrent(target);
            }
        };

        form.add(cancelLink);

        // make the submit link the default button
        form.add(new DefaultButtonBehavior(submitLink));
        form.add(submitLink);

        add(form);
    }
}
