/*
 * Lets an admin create the key store or change its password, and remove the key store, from one
 * form. Both actions report through session messages and then redirect to the management page, so
 * the whole page is rebuilt with the new key store state. The button caption, the remove link's
 * visibility and the title all come from keyStoreService state. Caption and visibility are fixed
 * when the panel is built; the title queries the service each time getTitle is called.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.validation.EqualPasswordInputValidator;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.webstart.keystore.KeyStoreService;
import org.talleto.common.wicket.ajax.ConfirmationAjaxCallDecorator;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.webapp.wicket.util.validation.PasswordStrengthValidator;

/**
 * Global Key Store panel
 */
public class GlobalKeyStorePanel extends TitledPanel {

    @SpringBean
    private KeyStoreService keyStoreService;

    public GlobalKeyStorePanel(String wicketId) {
        super(wicketId);
        setOutputMarkupId(true);

        Form form = new SecureForm("keyStoreForm");
        add(form);
        // The new password must pass the strength check; the retyped field only has to match it,
        // through the form-level validator added below.
        final PasswordTextField passwordField = new PasswordTextField("password", new Model());
        passwordField.add(PasswordStrengthValidator.getInstance());
        form.add(passwordField);
        PasswordTextField retypedPasswordField = new PasswordTextField("retypedPassword", new Model());
        form.add(retypedPasswordField);
        // onSubmit below runs only when the two entries are equal and the first passes the
        // strength check.
        form.add(new EqualPasswordInputValidator(passwordField, retypedPasswordField));

        // Computed once at construction; it stays correct because each action below redirects to a
        // new management page, which builds a fresh panel.
        final String passwordCaption = keyStoreService.keyStoreExists() ? "Update" : "Create";
        TitledAjaxSubmitLink passwordButton = new TitledAjaxSubmitLink("passwordButton", passwordCaption, form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                String password = passwordField.getDefaultModelObjectAsString();
                try {
                    keyStoreService.setKeyStorePassword(password);
                    Session.get().info("Successfully updated Key Store password");
                } catch (Exception e) {
                    Session.get().error(e.getMessage());
                }
                // Messages are kept in the session, so they appear on the page that the redirect
                // renders.
                setResponsePage(KeyPairsManagementPage.class);
            }
        };
        form.add(passwordButton);
        form.add(new DefaultButtonBehavior(passwordButton));

        TitledAjaxLink removeButton = new TitledAjaxLink("removeButton", "Remove") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                try {
                    keyStoreService.removeKeyStore();
                    Session.get().info("Successfully removed Key Store");
                } catch (Exception e) {
                    Session.get().error(e.getMessage());
                }
                setResponsePage(KeyPairsManagementPage.class);
            }

            @Override
            protected IAjaxCallDecorator getAjaxCallDecorator() {
                // Wraps the default decorator so the browser asks for confirmation before the ajax
                // call is sent; cancelling sends nothing.
                return new ConfirmationAjaxCallDecorator(super.getAjaxCallDecorator(),
                        "Are you sure you want to delete the key store and all uploaded key pairs?");
            }
        };
        // Hidden when no key store exists, since there is nothing to remove.
        removeButton.setVisibilityAllowed(keyStoreService.keyStoreExists());
        form.add(removeButton);
    }

    @Override
    public String getTitle() {
        // Three states, checked in order: no store, a store without a password, or a store with a
        // password. For example, a store whose keyStorePasswordExists() is false gives "Set Key
        // Store Password".
        String action;
        if (!keyStoreService.keyStoreExists()) {
            action = "Create Key Store";
        } else if (!keyStoreService.keyStorePasswordExists()) {
            action = "Set Key Store Password";
        } else {
            action = "Change Key Store Password";
        }
        return action;
    }
}
