/*
 * Builds the panel of Crowd connection fields inside the settings page, using a nested form bound
 * to the same CrowdSettings model. Each add method creates one field, adds it and its help bubble
 * to the form, and keeps a reference to it. Every dependent field overrides isEnabled to follow
 * the integration checkbox. Clicking the checkbox also runs an Ajax handler that sets the enabled
 * flags, re-renders each field, and reaches out through the page to refresh the test link and the
 * group panel. The constructor must create the checkbox first, because the other fields' isEnabled
 * overrides and the Ajax handler all read it.
 */
package org.talleto.addon.sso.page.config.security.crowd;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.validator.MinimumValidator;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.panel.titled.TitledActionPanel;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.util.validation.UriValidator;

/**
 * A titled panel for the Crowd configuration.
 */
public class CrowdConfigPanel extends TitledActionPanel {


    /**
     * Kept as fields so the checkbox's Ajax handler can enable and re-render each of them after
     * construction.
     */
    private StyledCheckbox enableIntegrationCheckbox;
    private TextField<String> serverUrlTextField;
    private TextField<String> applicationNameTextField;
    private PasswordTextField passwordTextField;
    private TextField<Long> sessionValidationIntervalField;
    private StyledCheckbox useDefaultProxyCheckbox;
    private StyledCheckbox noAutoUserCreationCheckbox;
    private StyledCheckbox directAuthenticationCheckbox;

    public CrowdConfigPanel(String id, IModel<?> model) {
        super(id);

        setOutputMarkupId(true);
        // The nested form gets the caller's model, so each field id must name a CrowdSettings
        // property.
        Form form = new SecureForm("form", model);
        // The nested form and the panel both output markup ids so they can be targets of Ajax
        // refreshes.
        form.setOutputMarkupId(true);
        add(form);

        addEnableIntegrationField(form);
        addServerUrlField(form);
        addApplicationNameField(form);
        addPasswordField(form);
        addSessionValidationIntervalField(form);
        addUseDefaultProxyField(form);
        addNoAutoUserCreationField(form);
        addDirectAuthenticationField(form);
    }

    private void addEnableIntegrationField(Form form) {
        enableIntegrationCheckbox = new StyledCheckbox("enableIntegration");
        // The "onclick" behavior posts the checkbox value to the server and updates its model
        // before onUpdate runs, so isIntegrationEnabled sees the new state.
        enableIntegrationCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Each dependent field then gets the same flag and is added to the target. Each
                // one has setOutputMarkupId(true), which Ajax re-rendering requires.
                boolean integrationEnabled = isIntegrationEnabled();

                serverUrlTextField.setEnabled(integrationEnabled);
                target.add(serverUrlTextField);

                applicationNameTextField.setEnabled(integrationEnabled);
                target.add(applicationNameTextField);

                passwordTextField.setEnabled(integrationEnabled);
                target.add(passwordTextField);

                sessionValidationIntervalField.setEnabled(integrationEnabled);
                target.add(sessionValidationIntervalField);

                useDefaultProxyCheckbox.setEnabled(integrationEnabled);
                target.add(useDefaultProxyCheckbox);

                noAutoUserCreationCheckbox.setEnabled(integrationEnabled);
                target.add(noAutoUserCreationCheckbox);

                directAuthenticationCheckbox.setEnabled(integrationEnabled);
                target.add(directAuthenticationCheckbox);

                // The test button and the group panel live outside this panel's form, so refresh them via the page
                Form pageForm = (Form) getPage().get("form");
                // The id "test" must match the link added to the page, which turns its markup id
                // on for this refresh.
                target.add(getPage().get("test"));

                // The group panel is found by id inside the page form. It sits outside this panel,
                // so its import and refresh buttons are switched on or off explicitly.
                CrowdGroupPanel crowdGroupConfigPanel = (CrowdGroupPanel) pageForm.get("crowdGroupConfigPanel");
                crowdGroupConfigPanel.setComponentsEnabledStatus(integrationEnabled);
                target.add(crowdGroupConfigPanel);
            }
        });
        // The label text is used when Wicket builds messages for this component.
        enableIntegrationCheckbox.setLabel(Model.of("Enable Atlassian Crowd Integration"));
        form.add(enableIntegrationCheckbox);
        form.add(new SchemaHelpBubble("enableIntegration.help"));
    }

    private void addServerUrlField(Form form) {
        serverUrlTextField = new TextField<String>("serverUrl") {
            @Override
            public boolean isEnabled() {
                // Because this is evaluated on every render and form submit, the field tracks the
                // checkbox even when the Ajax handler has not run.
                return enableIntegrationCheckbox.isChecked();
            }
        };
        serverUrlTextField.setOutputMarkupId(true);
        // Only URIs with the http or https scheme pass validation.
        serverUrlTextField.add(new UriValidator("http", "https"));
        // Wicket does not process disabled components, so this required check applies only while
        // integration is enabled. The same holds for the application name and password.
        serverUrlTextField.setRequired(true);
        form.add(serverUrlTextField);
        form.add(new SchemaHelpBubble("serverUrl.help"));
    }

    private void addApplicationNameField(Form form) {
        applicationNameTextField = new TextField<String>("applicationName") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        applicationNameTextField.setOutputMarkupId(true);
        applicationNameTextField.setRequired(true);
        form.add(applicationNameTextField);
        form.add(new SchemaHelpBubble("applicationName.help"));
    }

    private void addPasswordField(Form form) {
        passwordTextField = new PasswordTextField("password") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        // Without this the password field would render empty, and the user would have to retype
        // the stored password on every save.
        passwordTextField.setResetPassword(false);
        passwordTextField.setOutputMarkupId(true);
        passwordTextField.setRequired(true);
        form.add(passwordTextField);
        form.add(new SchemaHelpBubble("password.help"));
    }

    private void addSessionValidationIntervalField(Form form) {
        sessionValidationIntervalField = new TextField<Long>("sessionValidationInterval") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        sessionValidationIntervalField.setOutputMarkupId(true);
        sessionValidationIntervalField.setRequired(false);
        // The interval is optional, and a value that is given must not be negative. For example, 0
        // passes and -5 fails.
        sessionValidationIntervalField.add(new MinimumValidator(0L));
        form.add(sessionValidationIntervalField);
        form.add(new SchemaHelpBubble("sessionValidationInterval.help"));
    }

    private void addUseDefaultProxyField(Form form) {
        useDefaultProxyCheckbox = new StyledCheckbox("useDefaultProxy") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        useDefaultProxyCheckbox.setOutputMarkupId(true);
        useDefaultProxyCheckbox.setLabel(Model.of("Use Default Proxy Configuration"));
        form.add(useDefaultProxyCheckbox);
        form.add(new SchemaHelpBubble("useDefaultProxy.help"));
    }

    private void addNoAutoUserCreationField(Form form) {
        noAutoUserCreationCheckbox = new StyledCheckbox("noAutoUserCreation") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        noAutoUserCreationCheckbox.setOutputMarkupId(true);
        noAutoUserCreationCheckbox.setLabel(Model.of("Auto Create Artifactory Users"));
        form.add(noAutoUserCreationCheckbox);
        form.add(new SchemaHelpBubble("noAutoUserCreation.help"));
    }

    private void addDirectAuthenticationField(Form form) {
        directAuthenticationCheckbox = new StyledCheckbox("directAuthentication") {
            @Override
            public boolean isEnabled() {
                return enableIntegrationCheckbox.isChecked();
            }
        };
        directAuthenticationCheckbox.setOutputMarkupId(true);
        directAuthenticationCheckbox.setLabel(Model.of("Use JIRA User Server"));
        form.add(directAuthenticationCheckbox);
        form.add(new SchemaHelpBubble("directAuthentication.help"));
    }

    /**
     * Package-private so the page's test link can read the checkbox state for its own enabled
     * check.
     */
    boolean isIntegrationEnabled() {
        return enableIntegrationCheckbox.isChecked();
    }

    @Override
    public String getTitle() {
        return "Crowd Server Integration";
    }
}
