/*
 * Second step of adding a key pair: it reads the key store uploaded in the parent's first step,
 * offers its aliases, and saves the chosen alias under a new, unique name. Aliases are listed
 * once, when the panel is built, by opening the uploaded file with the key store password that the
 * parent collected. On save, the alias and private key password are first proven by extracting the
 * key. Only then is a KeyStoreInfo built and handed to keyStoreService, after which the parent
 * resets its upload step and the browser goes to the management page. Cancel only resets the
 * parent.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.util.List;

import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.StringValidator;
import org.talleto.addon.webstart.keystore.KeyStoreHelper;
import org.talleto.addon.webstart.keystore.KeyStoreInfo;
import org.talleto.addon.webstart.keystore.KeyStoreService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;

public class SaveKeyPairPanel extends Panel {

    @SpringBean
    private KeyStoreService keyStoreService;

    private DropDownChoice aliasDropDown;
    private PasswordTextField privateKeyPasswordField;
    /**
     * Source of the uploaded file and key store password, both read from the parent's upload
     * panel. They must be read before parent.reload, which deletes the file.
     */
    private final AddKeyPairPanel parent;
    private RequiredTextField<String> keyPairNameField;

    public SaveKeyPairPanel(String id, AddKeyPairPanel parent) {
        super(id);
        this.parent = parent;
        Form form = new SecureForm("saveKeystoreForm");
        add(form);

        keyPairNameField = new RequiredTextField<String>("keyPairName", new Model<String>());
        // Rejects a name already used by a stored key pair; RequiredTextField itself rejects a
        // blank one.
        keyPairNameField.add(new UniqueKeyPairNameValidator());
        form.add(keyPairNameField);
        form.add(new HelpBubble("keyPairName.help", new ResourceModel("keyPairName.help")));

        // Read once, at construction, so the alias list does not change while this panel lives.
        List<String> aliases = getAliases(parent);
        aliasDropDown = new DropDownChoice("alias", new Model(), aliases);
        aliasDropDown.setRequired(true);
        form.add(aliasDropDown);
        form.add(new HelpBubble("alias.help", new ResourceModel("alias.help")));

        // Not marked required, so an empty password still reaches the key extraction check.
        privateKeyPasswordField = new PasswordTextField("privateKeyPassword", new Model());
        form.add(privateKeyPasswordField);
        form.add(new HelpBubble("privateKeyPassword.help", new ResourceModel("privateKeyPassword.help")));

        addSaveKeystoreButton(form);
        addCancelButton(form);
    }

    private void addSaveKeystoreButton(Form form) {
        TitledAjaxSubmitLink saveKeystoreButton = new TitledAjaxSubmitLink("save", "Save keypair", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // Runs only after field validation has passed. A wrong alias or password stops
                // here: the error is attached to this panel and only the feedback is refreshed, so
                // the entered values stay in the form.
                if (validateAliasPassword()) {
                    // try to save the key pair
                    try {
                        String keyPairName = keyPairNameField.getDefaultModelObjectAsString();
                        String keystorePassword = parent.getKeyStorePassword();
                        KeyStoreInfo keyStoreInfo = new KeyStoreInfo(
                                parent.getUploadedFile(),
                                keyPairName,
                                keystorePassword,
                                aliasDropDown.getDefaultModelObjectAsString(),
                                privateKeyPasswordField.getDefaultModelObjectAsString());
                        keyStoreService.addKeyPair(keyStoreInfo);
                        Session.get().info("Saved Key-Pair '" + keyPairName + "'.");
                    } catch (IOException e) {
                        Session.get().error("Failed to save key-pair: " + e.getMessage() + ".");
                    }

                    // Resets the upload step, which deletes the uploaded file, so it must come
                    // after addKeyPair has used it.
                    parent.reload(target);
                    setResponsePage(KeyPairsManagementPage.class);
                } else { // failed validating alias/private key password
                    AjaxUtils.refreshFeedback(target);
                }
            }
        };
        form.add(saveKeystoreButton);
        form.add(new DefaultButtonBehavior(saveKeystoreButton));
    }

    private void addCancelButton(Form form) {
        // Returns to the upload step without saving; reload deletes the uploaded file.
        TitledAjaxLink cancel = new TitledAjaxLink("cancel", "Cancel") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                parent.reload(target);
            }
        };
        form.add(cancel);
    }

    private List<String> getAliases(AddKeyPairPanel parent) {
        KeyStore keyStore = KeyStoreHelper.loadKeyStore(parent.getUploadedFile(), parent.getKeyStorePassword());
        return KeyStoreHelper.getAliases(keyStore);
    }

    private boolean validateAliasPassword() {
        // Reopens the uploaded file instead of reusing the key store read for the alias list, then
        // tries to read the selected alias's key with the given private key password.
        KeyStore keyStore = KeyStoreHelper.loadKeyStore(parent.getUploadedFile(), parent.getKeyStorePassword());
        try {
            // try to extract key
            Key aliasKey = KeyStoreHelper.getAliasKey(
                    keyStore,
                    aliasDropDown.getDefaultModelObjectAsString(),
                    privateKeyPasswordField.getDefaultModelObjectAsString());
            // A null key means the alias has no key. If extraction throws, the exception's message
            // becomes the error.
            if (aliasKey != null) {
                return true;
            }
            error("Alias doesn't exist in the key store.");
            return false;
        } catch (Exception e) {
            error(e.getMessage());
            return false;
        }
    }

    /**
     * An inner class so that it can reach keyStoreService of the enclosing panel.
     */
    private class UniqueKeyPairNameValidator extends StringValidator {

        @Override
        protected void onValidate(IValidatable validatable) {
            String keyPairName = (String) validatable.getValue();
            // For example, entering a name that is already stored attaches "Key Pair named 'x'
            // already exists" and blocks onSubmit.
            if (keyStoreService.hasKeyPair(keyPairName)) {
                ValidationError error = new ValidationError();
                error.setMessage(String.format("Key Pair named '%s' already exists", keyPairName));
                validatable.error(error);
            }
        }
    }
}
