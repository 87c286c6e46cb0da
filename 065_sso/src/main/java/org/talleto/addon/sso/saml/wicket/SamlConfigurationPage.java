/*
 * Admin-only page that edits the SAML settings of the central security configuration. The
 * constructor binds the stored settings, or a new default object when none exist, to the page
 * model. The outer form and the embedded panel share that model. Saving writes the edited object
 * back into the security descriptor and reloads the configuration; cancel reopens the page.
 */
package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.sso.SamlSettings;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AuthorizeInstantiation("admin")
public class SamlConfigurationPage extends AuthenticatedPage {
    private static final Logger log = LoggerFactory.getLogger(SamlConfigurationPage.class);

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AddonsManager addonsManager;

    public SamlConfigurationPage() {
        // Read from the mutable descriptor; a missing SAML section is replaced by a default
        // settings object so the compound model has a target.
        SamlSettings samlSettings =
                centralConfigService.getMutableDescriptor().getSecurity().getSamlSettings();
        if (samlSettings == null)
            samlSettings = new SamlSettings();

        setDefaultModel(new CompoundPropertyModel(samlSettings));
        Form form = new SecureForm("form", getDefaultModel());

        // The panel gets the same model, so its fields bind by id to properties of this settings
        // object.
        form.add(new SamlConfigurationPanel("samlConfigurationPanel", getDefaultModel()));
        add(form);
        add(new SaveLink("save", form));
        add(new CancelLink("cancel"));
    }

    public String getPageName() {
        return "SAML SSO";
    }

    private class SaveLink extends TitledAjaxSubmitLink {

        public SaveLink(String id, Form form) {
            super(id, "Save", form);
            // Registers this link as the form's default button, so pressing Enter submits through
            // it.
            form.add(new DefaultButtonBehavior(this));
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            // By this point Wicket has validated the enabled fields and copied their input into
            // the settings object.
            SamlSettings samlSettings = (SamlSettings) form.getDefaultModelObject();
            samlSettings.setCertificate(samlSettings.getCertificate());
            SamlConfigurationPanel panel = (SamlConfigurationPanel) form.get("samlConfigurationPanel");
            // Any failure while saving is logged and shown in the feedback area, and the form
            // keeps the user's input.
            try {
                MutableCentralConfigDescriptor centralConfig = centralConfigService.getMutableDescriptor();
                SecurityDescriptor securityDescriptor = centralConfig.getSecurity();
                securityDescriptor.setSamlSettings(samlSettings);
                centralConfigService.saveEditedDescriptorAndReload(centralConfig);
                info("Successfully updated SAML SSO settings");

                // Re-renders the form only after a successful save.
                target.add(form);
                AjaxUtils.refreshFeedback(target);
            } catch (Exception e) {
                error("Failed to save new settings");
                log.error("An error occurred while saving new SAML SSO settings", e);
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
            // A new page instance rebuilds its model from the stored configuration, discarding
            // unsaved changes.
            setResponsePage(SamlConfigurationPage.class);
        }
    }
}
