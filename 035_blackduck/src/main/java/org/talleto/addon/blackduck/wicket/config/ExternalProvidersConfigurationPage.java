/*
 * Admin-only page for editing and checking the Black Duck connection settings kept in the central
 * configuration. It loads the stored external providers descriptor, or a new one when none is
 * stored, and binds it to a form that embeds BlackDuckSettingsPanel. The Test link submits the
 * form and tries a connection with the bound settings without writing them anywhere. The Save link
 * puts only the Black Duck settings into the mutable central descriptor, saves and reloads it,
 * then reloads the connection provider. Cancel reopens the page so it is rebuilt from the stored
 * configuration.
 */
package org.talleto.addon.blackduck.wicket.config;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.descriptor.external.ExternalProvidersDescriptor;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code Center external providers configuration page
 */
@AuthorizeInstantiation("admin")
public class ExternalProvidersConfigurationPage extends AuthenticatedPage {
    private static final Logger log = LoggerFactory.getLogger(ExternalProvidersConfigurationPage.class);

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    public ExternalProvidersConfigurationPage() {
        //Get current descriptor
        ExternalProvidersDescriptor externalDescriptor =
                centralConfigService.getDescriptor().getExternalProvidersDescriptor();
        // With no stored external providers section, the form edits a new, unattached descriptor;
        // nothing reaches the configuration until Save succeeds.
        if (externalDescriptor == null) {
            externalDescriptor = new ExternalProvidersDescriptor();
        }

        setDefaultModel(new CompoundPropertyModel(externalDescriptor));
        // The form shares the page's model, so the panel and both submit links work on the same
        // descriptor object.
        Form form = new SecureForm("form", getDefaultModel());

        // The panel reads the form's model object in its constructor, so the form must already
        // carry its model at this point.
        BlackDuckSettingsPanel blackDuckSettingsPanel = new BlackDuckSettingsPanel("blackDuckSettingsPanel", form);

        //Add the descriptor panels
        form.add(blackDuckSettingsPanel);
        add(form);

        //And the buttons
        add(new TestLink("test", form));
        add(new SaveLink("save", form));
        add(new CancelLink("cancel"));
    }

    @Override
    public String getPageName() {
        return "Black Duck Configuration";
    }

    private class TestLink extends TitledAjaxSubmitLink {

        public TestLink(String id, Form form) {
            super(id, "Test", form);
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            try {
                ExternalProvidersDescriptor externalProvidersDescriptor =
                        (ExternalProvidersDescriptor) form.getDefaultModelObject();
                BlackDuckSettingsDescriptor bdDescriptor = externalProvidersDescriptor.getBlackDuckSettingsDescriptor();
                blackDuckConnectionProvider.testConnection(bdDescriptor);
                info("Target is a valid Code Center instance.");
            } catch (Exception e) {
                // Any exception from the test is logged with its cause, while the user sees only a
                // generic message.
                log.error("Could not connect to Code Center server.", e);
                error("Could not connect to Code Center server.");
            }
            // Re-rendering the form and the feedback shows the info or error message added above.
            target.add(form);
            AjaxUtils.refreshFeedback(target);
        }
    }

    private class SaveLink extends TitledAjaxSubmitLink {

        public SaveLink(String id, Form form) {
            super(id, "Save", form);
            // Registers this link with the form through DefaultButtonBehavior.
            form.add(new DefaultButtonBehavior(this));
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form form) {
            ExternalProvidersDescriptor externalProvidersDescriptor =
                    (ExternalProvidersDescriptor) form.getDefaultModelObject();
            BlackDuckSettingsDescriptor bdDescriptor = externalProvidersDescriptor.getBlackDuckSettingsDescriptor();
            try {
                // The stored external providers section is created on the mutable descriptor when
                // it is absent, so the first save of these settings also works.
                MutableCentralConfigDescriptor centralConfig = centralConfigService.getMutableDescriptor();
                ExternalProvidersDescriptor external = centralConfig.getExternalProvidersDescriptor();
                if (external == null) {
                    external = new ExternalProvidersDescriptor();
                    centralConfig.setExternalProvidersDescriptor(external);
                }
                // Only the Black Duck settings are taken from the form; other parts of the stored
                // external providers section are left as they are.
                external.setBlackDuckSettingsDescriptor(bdDescriptor);
                centralConfigService.saveEditedDescriptorAndReload(centralConfig);
                info("Successfully updated Black Duck settings");
                target.add(form);
                AjaxUtils.refreshFeedback(target);
                // Runs only after the save and reload call returns without an exception, so the
                // provider picks up the settings just stored. A failure in either step lands in
                // the catch below.
                blackDuckConnectionProvider.reload();
            } catch (Exception e) {
                error("Failed saving Black Duck settings");
                log.error("An error occurred while saving the new Black Duck settings: ", e);
                // On failure only the feedback is refreshed; the form is not re-rendered.
                AjaxUtils.refreshFeedback(target);
            }
        }
    }

    private class CancelLink extends TitledAjaxLink {

        private CancelLink(String id) {
            super(id, "Cancel");
        }

        @Override
        public void onClick(AjaxRequestTarget target) {
            // Going to the page class builds a new instance, which reads the descriptor again from
            // the central configuration and so drops unsaved edits.
            setResponsePage(ExternalProvidersConfigurationPage.class);
        }
    }
}
