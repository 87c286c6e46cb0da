/*
 * Edits the HTTP SSO part of the central security configuration through an AJAX form. The
 * constructor loads the stored settings into a compound property model, so each field binds by its
 * id to the settings property of the same name. The proxied checkbox controls the two other
 * fields: they are enabled only while it is checked, and they are re-rendered on each click. The
 * auto-creation checkbox shows the inverse of the stored no-auto-creation flag. The flag is
 * therefore flipped once when loading and flipped back once before saving.
 */
package org.talleto.addon.sso.page.config.security.sso;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.CancelLink;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.titled.TitledActionPanel;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.sso.HttpSsoSettings;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;

public class HttpSsoConfigPanel extends TitledActionPanel {

    /**
     * Injected through Wicket's Spring integration; it supplies the mutable central configuration
     * descriptor and persists it.
     */
    @SpringBean
    private CentralConfigService centralConfigService;

    /**
     * Kept as fields so the AJAX handler and the sibling isEnabled overrides can reach each
     * other's components.
     */
    private StyledCheckbox httpSsoProxied;
    private TextField remoteUserRequestVariable;
    private StyledCheckbox noAutoUserCreation;

    @SuppressWarnings({"unchecked"})
    public HttpSsoConfigPanel(String id) {
        super(id);
        setOutputMarkupId(true);

        Form form = new SecureForm("form");
        // Loads the current settings into the form model; see setFormModel for the inversion of
        // the creation flag.
        setFormModel(form);
        form.setOutputMarkupId(true);
        add(form);

        addHttpSsoProxiedField(form);

        addRemoteUserRequestVariableField(form);

        addNoAutoUserCreationField(form);

        addDefaultButton(createSaveButton(form));

        // Cancel drops unsaved edits by opening a fresh page instance, which rebuilds this panel
        // from the stored configuration.
        addButton(new CancelLink(form) {
            @Override
            public void onClick(AjaxRequestTarget target) {
                setResponsePage(HttpSsoConfigPage.class);
            }
        });
    }

    private void addHttpSsoProxiedField(Form form) {
        httpSsoProxied = new StyledCheckbox("httpSsoProxied");
        httpSsoProxied.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // The updating behavior has already pushed the click into the checkbox model, so
                // isChecked reflects it. Adding both fields to the target re-renders them with
                // their new enabled state, which works because both have output markup ids.
                remoteUserRequestVariable.setEnabled(httpSsoProxied.isChecked());
                noAutoUserCreation.setEnabled(httpSsoProxied.isChecked());
                target.add(remoteUserRequestVariable);
                target.add(noAutoUserCreation);
            }
        });
        httpSsoProxied.setLabel(Model.of("Artifactory is Proxied by a Secure HTTP Server"));
        form.add(httpSsoProxied);
        form.add(new SchemaHelpBubble("httpSsoProxied.help"));
    }

    private void addRemoteUserRequestVariableField(Form form) {
        remoteUserRequestVariable = new TextField("remoteUserRequestVariable") {
            @Override
            public boolean isEnabled() {
                // Evaluated on every render and submit, so while the box is unchecked the field is
                // disabled and Wicket skips converting and updating it.
                return httpSsoProxied.isChecked();
            }
        };
        remoteUserRequestVariable.setOutputMarkupId(true);
        form.add(remoteUserRequestVariable);
        form.add(new SchemaHelpBubble("remoteUserRequestVariable.help"));
    }

    private void addNoAutoUserCreationField(Form form) {
        noAutoUserCreation = new StyledCheckbox("noAutoUserCreation") {
            @Override
            public boolean isEnabled() {
                return httpSsoProxied.isChecked();
            }
        };
        noAutoUserCreation.setOutputMarkupId(true);
        noAutoUserCreation.setLabel(Model.of("Auto Create Artifactory Users"));
        form.add(noAutoUserCreation);
        form.add(new SchemaHelpBubble("noAutoUserCreation.help"));
    }

    private TitledAjaxSubmitLink createSaveButton(final Form form) {
        return new TitledAjaxSubmitLink("save", "Save", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                MutableCentralConfigDescriptor centralConfig = centralConfigService.getMutableDescriptor();
                SecurityDescriptor securityDescriptor = centralConfig.getSecurity();
                // The form model holds the edited settings object, with the creation flag still in
                // its inverted on-screen meaning.
                HttpSsoSettings httpSsoSettings = (HttpSsoSettings) form.getDefaultModelObject();
                // Converts the checkbox meaning back to the stored flag: a checked Auto Create box
                // becomes noAutoUserCreation=false.
                flipCreationLogic(httpSsoSettings);
                securityDescriptor.setHttpSsoSettings(httpSsoSettings);
                centralConfigService.saveEditedDescriptorAndReload(centralConfig);
                info("Successfully updated HTTP SSO settings");
                // Rebuilds the model from the just-saved configuration, so the form shows the
                // stored values inverted again for display.
                setFormModel(form);
                target.add(form);
                AjaxUtils.refreshFeedback(target);
            }
        };
    }

    private void setFormModel(Form form) {
        MutableCentralConfigDescriptor centralConfig = centralConfigService.getMutableDescriptor();
        SecurityDescriptor securityDescriptor = centralConfig.getSecurity();
        HttpSsoSettings httpSsoSettings = securityDescriptor.getHttpSsoSettings();
        // A configuration without HTTP SSO settings gets a default instance, so the form always
        // has an object to bind to.
        if (httpSsoSettings == null) {
            httpSsoSettings = new HttpSsoSettings();
        }
        // Example: a stored noAutoUserCreation=true becomes false in the model, so the Auto Create
        // box renders unchecked.
        flipCreationLogic(httpSsoSettings);
        form.setDefaultModel(new CompoundPropertyModel(httpSsoSettings));
    }

    /**
     * Negates the flag in place. Applying it twice restores the original value, which is why
     * loading and saving each apply it exactly once.
     */
    private void flipCreationLogic(HttpSsoSettings httpSsoSettings) {
        boolean creation = httpSsoSettings.isNoAutoUserCreation();
        httpSsoSettings.setNoAutoUserCreation(!creation);
    }
}
