/*
 * Builds the SAML settings form: an enable checkbox, login and logout URLs, a service provider
 * name, a certificate and an auto-creation checkbox. The form uses the model passed in by the
 * caller, so each field reads and writes the settings property that matches its component id.
 * Every other field reports itself enabled only while the enable checkbox is checked, and a click
 * on that checkbox re-renders them all through AJAX. Wicket does not process disabled components,
 * so the required and URI checks apply only while integration is enabled.
 */
package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.panel.titled.TitledActionPanel;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.util.validation.UriValidator;

public class SamlConfigurationPanel extends TitledActionPanel {

    /**
     * Held as fields so the enable checkbox's AJAX handler and the isEnabled overrides of the
     * other fields can refer to each other.
     */
    private StyledCheckbox enableIntegrationCheckbox;
    private StyledCheckbox noAutoUserCreationCheckbox;
    private TextField<String> loginUrlTextField;
    private TextField<String> logoutUrlTextField;
    private TextArea<String> certificatePathTextArea;
    private TextField<String> serviceProviderName;

    @SuppressWarnings({"unchecked"})
    public SamlConfigurationPanel(String id, IModel<?> model) {
        super(id);

        setOutputMarkupId(true);

        // The cast to the raw model type lets the form accept the wildcard-typed model it is
        // given.
        Form form = new SecureForm("form", (IModel) model);
        form.setOutputMarkupId(true);
        add(form);

        // All six add methods run in the constructor, before any render or AJAX event, so every
        // field is assigned before isEnabled or onUpdate reads it.
        addEnableIntegrationField(form);
        addLoginUrlField(form);
        addLogoutUrlField(form);
        addIdentityProviderNameField(form);
        addCertificateField(form);
        addNoAutoUserCreationCheckboxField(form);
    }

    private void addEnableIntegrationField(Form form) {
        enableIntegrationCheckbox = new StyledCheckbox("enableIntegration");
        enableIntegrationCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Reads the checkbox after the behavior has updated its model, then sets each
                // dependent field's state and adds it to the target. Each field has an output
                // markup id, so it can be replaced in the page.
                boolean integrationEnabled = isIntegrationEnabled();
                loginUrlTextField.setEnabled(integrationEnabled);
                target.add(loginUrlTextField);
                logoutUrlTextField.setEnabled(integrationEnabled);
                target.add(logoutUrlTextField);
                certificatePathTextArea.setEnabled(integrationEnabled);
                target.add(certificatePathTextArea);
                noAutoUserCreationCheckbox.setEnabled(integrationEnabled);
                target.add(noAutoUserCreationCheckbox);
                serviceProviderName.setEnabled(integrationEnabled);
                target.add(serviceProviderName);
            }
        });
        enableIntegrationCheckbox.setLabel(Model.of("Enable SAML Integration"));
        enableIntegrationCheckbox.setOutputMarkupId(true);
        form.add(enableIntegrationCheckbox);
        form.add(new SchemaHelpBubble("enableIntegration.help"));
    }

    private void addNoAutoUserCreationCheckboxField(Form form) {
        noAutoUserCreationCheckbox = new StyledCheckbox("noAutoUserCreation") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };

        noAutoUserCreationCheckbox.setLabel(Model.of("Auto Create Artifactory Users"));
        noAutoUserCreationCheckbox.setOutputMarkupId(true);
        form.add(noAutoUserCreationCheckbox);
        form.add(new SchemaHelpBubble("noAutoUserCreation.help"));
    }

    private void addLoginUrlField(Form form) {
        loginUrlTextField = new TextField<String>("loginUrl") {
            @Override
            public boolean isEnabled() {
                // Recomputed on every render and submit, so while the field is disabled it keeps
                // its old model value and is not validated.
                return enableIntegrationCheckbox.isChecked();
            }
        };
        loginUrlTextField.setOutputMarkupId(true);
        // Accepts only URIs with the http or https scheme; setRequired makes an empty value fail
        // while the field is enabled.
        loginUrlTextField.add(new UriValidator("http", "https"));
        loginUrlTextField.setRequired(true);
        form.add(loginUrlTextField);
        form.add(new SchemaHelpBubble("loginUrl.help"));
    }

    private void addLogoutUrlField(Form form) {
        logoutUrlTextField = new TextField<String>("logoutUrl") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        logoutUrlTextField.setOutputMarkupId(true);
        logoutUrlTextField.add(new UriValidator("http", "https"));
        logoutUrlTextField.setRequired(true);
        form.add(logoutUrlTextField);
        form.add(new SchemaHelpBubble("logoutUrl.help"));
    }

    private void addIdentityProviderNameField(Form form) {
        serviceProviderName = new TextField<String>("serviceProviderName") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        serviceProviderName.setOutputMarkupId(true);
        // Required while enabled, but it has no format validator, unlike the URL fields.
        serviceProviderName.setRequired(true);
        form.add(serviceProviderName);
        form.add(new SchemaHelpBubble("serviceProviderName.help"));
    }

    private void addCertificateField(Form form) {
        certificatePathTextArea = new TextArea<String>("certificate") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        certificatePathTextArea.setOutputMarkupId(true);
        // The content is checked by SamlCertificateValidator, and the field is also required while
        // enabled.
        certificatePathTextArea.add(new SamlCertificateValidator());
        certificatePathTextArea.setRequired(true);
        form.add(certificatePathTextArea);
        form.add(new SchemaHelpBubble("certificate.help"));
    }

    /**
     * Package-private, so other classes in this package can query the current checkbox value.
     */
    boolean isIntegrationEnabled() {
        return enableIntegrationCheckbox.isChecked();
    }

    /**
     * Title shown by the titled panel.
     */
    public String getTitle() {
        return "SAML Integration";
    }
}
