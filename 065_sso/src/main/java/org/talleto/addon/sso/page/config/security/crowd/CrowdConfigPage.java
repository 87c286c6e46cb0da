/*
 * Builds the admin page for editing and persisting the Crowd integration settings held in the
 * central configuration. The page form's model wraps a single CrowdSettings object, and both
 * nested panels share that model: CrowdConfigPanel edits the connection fields and CrowdGroupPanel
 * lists and imports Crowd groups. The Save, Test and Cancel links sit outside the form, but Save
 * and Test submit it, so the model holds the typed values before their handlers run. Save writes
 * the settings back into the mutable central descriptor and reloads it. Test only tries a
 * connection when integration is enabled.
 */
package org.talleto.addon.sso.page.config.security.crowd;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.CrowdWebAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.security.crypto.CryptoHelper;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wicket refuses to instantiate this page unless the current user has the admin role.
 */
@AuthorizeInstantiation("admin")
public class CrowdConfigPage extends AuthenticatedPage {
    private static final Logger log = LoggerFactory.getLogger(CrowdConfigPage.class);

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AddonsManager addonsManager;

    public CrowdConfigPage() {
        // The settings object taken from the mutable descriptor becomes the model, so the form
        // shows the currently configured values.
        CrowdSettings crowdSettings = centralConfigService.getMutableDescriptor().getSecurity().getCrowdSettings();
        // A descriptor with no Crowd section yields null, and an empty CrowdSettings is used so
        // the form still renders with default values.
        if (crowdSettings == null) {
            crowdSettings = new CrowdSettings();
        }
        // CompoundPropertyModel lets each child component's id, such as "serverUrl", resolve to
        // the CrowdSettings property of the same name.
        setDefaultModel(new CompoundPropertyModel<>(crowdSettings));
        Form form = new SecureForm("form", getDefaultModel());
        // The id "crowdConfigPanel" must stay in step with the lookup in the test link's
        // isEnabled, and "crowdGroupConfigPanel" with the lookup in CrowdConfigPanel's checkbox
        // handler.
        form.add(new CrowdConfigPanel("crowdConfigPanel", getDefaultModel()));
        form.add(new CrowdGroupPanel("crowdGroupConfigPanel", form));
        TitledAjaxSubmitLink testConnectionButton = createTestConnectionButton(form);
        // The integration checkbox in CrowdConfigPanel re-renders this link through Ajax, which
        // needs a markup id.
        testConnectionButton.setOutputMarkupId(true);
        add(testConnectionButton);
        add(form);
        add(new SaveLink("save", form));
        add(new CancelLink("cancel"));
    }

    /**
     * Click to save the new Crowd settings.
     */
    private class SaveLink extends TitledAjaxSubmitLink {
        public SaveLink(String id, Form form) {
            super(id, "Save", form);
            // Makes this link the form's default button, so pressing Enter in a field triggers a
            // save.
            form.add(new DefaultButtonBehavior(this));
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            CrowdSettings crowdSettings = (CrowdSettings) form.getDefaultModelObject();
            // The password is passed through CryptoHelper before being stored, so the persisted
            // descriptor holds the value encryptIfNeeded returns.
            crowdSettings.setPassword(CryptoHelper.encryptIfNeeded(crowdSettings.getPassword()));
            try {
                // A fresh mutable descriptor is fetched, receives the edited settings and is then
                // saved and reloaded as a whole.
                MutableCentralConfigDescriptor centralConfig = centralConfigService.getMutableDescriptor();
                SecurityDescriptor securityDescriptor = centralConfig.getSecurity();
                securityDescriptor.setCrowdSettings(crowdSettings);
                centralConfigService.saveEditedDescriptorAndReload(centralConfig);
                info("Atlassian Crowd settings successfully updated");
                // The form is re-rendered so every panel shows the saved state.
                target.add(form);
                AjaxUtils.refreshFeedback(target);
            } catch (Exception e) {
                error("An error occurred while saving the new settings: " + e.getMessage());
                log.error("An error occurred while saving new Crowd SSO settings", e);
                AjaxUtils.refreshFeedback(target);
            }
        }
    }

    /**
     * Click to cancel the edit.
     */
    private class CancelLink extends TitledAjaxLink {

        private CancelLink(String id) {
            super(id, "Cancel");
        }

        @Override
        public void onClick(AjaxRequestTarget target) {
            // A new instance is created, and its constructor reads the settings from the central
            // configuration again, so unsaved edits are dropped.
            setResponsePage(CrowdConfigPage.class);
        }
    }

    /**
     * Create a link to test the user entered Crowd configuration settings
     *
     * @param form the Form whose model holds the Crowd settings
     * @return the link to test the user entered Crowd configuration settings
     */
    @SuppressWarnings({"unchecked"})
    private TitledAjaxSubmitLink createTestConnectionButton(Form form) {
        return new TitledAjaxSubmitLink("test", "Test", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                CrowdSettings crowdSettings = (CrowdSettings) form.getDefaultModelObject();
                // The password gets the same treatment as on save, so the connection test uses the
                // same form of the password that would be persisted.
                crowdSettings.setPassword(CryptoHelper.encryptIfNeeded(crowdSettings.getPassword()));
                CrowdWebAddon crowdAddon = addonsManager.addonByType(CrowdWebAddon.class);
                try {
                    // When integration is disabled, no connection is attempted and no message is
                    // added, and the form and feedback are only refreshed.
                    if (crowdSettings.isEnableIntegration()) {
                        crowdAddon.testCrowdConnection(crowdSettings);
                        info("Successfully connected to Atlassian Crowd.");
                    }
                    target.add(form);
                    AjaxUtils.refreshFeedback(target);
                } catch (Exception e) {
                    error("An error occurred while testing the new settings: " + e.getClass().getSimpleName() + " -" +
                            " " + e.getMessage());
                    log.error("An error occurred while testing the new Crowd SSO settings", e);
                    AjaxUtils.refreshFeedback(target);
                }
            }

            @Override
            public boolean isEnabled() {
                // The panel is found by its id within the page form. The link is enabled only
                // while the panel's integration checkbox is checked.
                CrowdConfigPanel panel = (CrowdConfigPanel) form.get("crowdConfigPanel");
                return panel.isIntegrationEnabled();
            }
        };
    }

    @Override
    public String getPageName() {
        return "Crowd SSO";
    }
}
