/*
 * Builds the admin panel for the Debian signing key: two KeyUploadPanel instances, one for the
 * public and one for the private GPG key, plus a pass-phrase form. Each KeyUploadPanel talks to
 * the shared GpgKeyStore only through an adapter defined here, which supplies status texts and the
 * install and remove actions. The pass-phrase form starts out holding the pass-phrase stored in
 * the central Debian settings. Verify checks that both keys and a pass-phrase are present before
 * asking the key store to sign and verify. Save stores the field value.
 */
package org.talleto.addon.debian.gpg.web;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.security.debian.DebianSettings;
import org.talleto.security.crypto.CryptoHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpgKeyStorePanel extends TitledPanel {
    private static final Logger log = LoggerFactory.getLogger(GpgKeyStorePanel.class);

    @SpringBean
    private GpgKeyStore gpgKeyStore;

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AddonsManager addonsManager;

    private SecureForm<Object> gpgPassphraseForm;
    private PasswordTextField passPhraseField;
    /**
     * Bound to the pass-phrase field through a PropertyModel that looks it up by the name
     * "passPhrase", so renaming this field breaks the binding.
     */
    private String passPhrase;

    @Override
    public String getTitle() {
        return "Debian Signing Key";
    }

    public GpgKeyStorePanel(String id) {
        super(id);

        // The Debian settings may be absent; in that case the pass-phrase starts as null and the
        // field renders empty.
        DebianSettings debianSettings =
                centralConfigService.getDescriptor().getSecurity().getDebianSettings();
        passPhrase = debianSettings != null ? debianSettings.getPassphrase() : null;

        DebianAddon debianAddon = addonsManager.addonByType(DebianAddon.class);
        String publicKeyDownloadTarget = debianAddon.getPublicKeyDownloadTarget();

        // Only the public key gets a download target; the private adapter gets "", so its
        // KeyUploadPanel shows a plain label instead of a download link.
        add(new KeyUploadPanel("publicKeyUpload", new PublicKeyUploadAdapter(
                "Public Key", publicKeyDownloadTarget, getString("publicKey.help"))));
        add(new KeyUploadPanel("privateKeyUpload",
                new PrivateKeyUploadAdapter("Private Key", "", getString("privateKey.help"))));
        createPassphraseForm();
    }

    private void createPassphraseForm() {
        gpgPassphraseForm = new SecureForm<>("gpgPassphraseForm");
        gpgPassphraseForm.add(new HelpBubble("passphraseForm.help", getString("passPhrase.help")));
        passPhraseField = new PasswordTextField("passphrase", new PropertyModel<String>(this, "passPhrase"));
        // Keeps the bound value in the rendered markup, so the stored pass-phrase stays in the
        // field across requests instead of being blanked.
        passPhraseField.setResetPassword(false);
        // An empty submission is accepted here so that Verify can report it as a warning itself
        // rather than the form failing validation.
        passPhraseField.setRequired(false);
        gpgPassphraseForm.add(passPhraseField);
        gpgPassphraseForm.add(new TitledAjaxSubmitLink("passphraseVerify", "Verify") {
            @Override
            public void onSubmit(AjaxRequestTarget target, Form form) {
                // Reads the submitted field value directly, and this local shadows the panel
                // field; the value is passed through decryptIfNeeded before it is checked or used.
                String passPhrase = CryptoHelper.decryptIfNeeded(passPhraseField.getValue());
                // The three checks run independently, so a request missing several prerequisites
                // reports all of them at once, not just the first.
                boolean hasRequisites = true;
                if (StringUtils.isEmpty(passPhrase)) {
                    Session.get().warn("No pass-phrase supplied");
                    hasRequisites = false;
                }
                if (!gpgKeyStore.hasPrivateKey()) {
                    Session.get().error("No private key installed");
                    hasRequisites = false;
                }
                if (!gpgKeyStore.hasPublicKey()) {
                    Session.get().error("No public key installed");
                    hasRequisites = false;
                }
                if (hasRequisites) {
                    // Reached only when a pass-phrase, a private key and a public key are all
                    // present.
                    boolean result = gpgKeyStore.verify(passPhrase);
                    if (result) {
                        Session.get().info("Successfully verified signing");
                    } else {
                        Session.get().error("Failed to sign and verify using the installed keys and supplied " +
                                "pass-phrase");
                    }
                }
                // Messages go to the Session, so the feedback area must be added to this Ajax
                // response to show them.
                AjaxUtils.refreshFeedback(target);
            }
        });
        gpgPassphraseForm.add(new TitledAjaxSubmitLink("passphraseSave", "Save") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                // Stores the raw field value as submitted, without the emptiness or key-presence
                // checks that Verify performs.
                gpgKeyStore.savePassPhrase(passPhraseField.getValue());
                Session.get().info("Pass-phrase saved");
                AjaxUtils.refreshFeedback(target);
            }
        });
        add(gpgPassphraseForm);
    }

    /**
     * Adapts the key store's public-key operations to KeyUploadPanel; the private-key adapter
     * below reuses its title, download target and help message.
     */
    private class PublicKeyUploadAdapter implements KeyUploadPanel.KeyUploadAdapter {

        private final String title;
        private final String downloadTarget;
        private final String helpMessage;

        private PublicKeyUploadAdapter(String title, String downloadTarget, String helpMessage) {
            this.title = title;
            this.downloadTarget = downloadTarget;
            this.helpMessage = helpMessage;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isInstalled() {
            try {
                // A blank key string counts as not installed, and an IOException while reading the
                // key is also treated as not installed.
                return StringUtils.isNotBlank(gpgKeyStore.getPublicKey());
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public String getInstalledStatus() {
            return "Public key is installed";
        }

        @Override
        public String getNotInstalledStatus() {
            return "No public key installed";
        }

        @Override
        public void onInstall(String key) {
            try {
                gpgKeyStore.savePublicKey(key);
            } catch (Exception e) {
                log.error("Failed to save key", e);
                throw new RuntimeException("Failed to save key", e);
            }
        }

        @Override
        public void onRemove() {
            gpgKeyStore.removePublicKey();
        }

        @Override
        public String getDownloadTarget() {
            return downloadTarget;
        }

        @Override
        public String getHelpMessage() {
            return helpMessage;
        }
    }

    /**
     * Overrides only the status, install and remove behaviour; the inherited getters return the
     * values passed to the constructor.
     */
    private class PrivateKeyUploadAdapter extends PublicKeyUploadAdapter {
        private PrivateKeyUploadAdapter(String title, String downloadTarget, String helpMessage) {
            super(title, downloadTarget, helpMessage);
        }

        @Override
        public boolean isInstalled() {
            // Uses the key store's boolean check directly, so unlike the public adapter there is
            // no IOException path here.
            return gpgKeyStore.hasPrivateKey();
        }

        @Override
        public String getInstalledStatus() {
            return "Private key installed";
        }

        @Override
        public String getNotInstalledStatus() {
            return "No private key installed";
        }

        @Override
        public void onInstall(String key) {
            try {
                gpgKeyStore.savePrivateKey(key);
            } catch (Exception e) {
                log.error("Failed to save new private key", e);
                throw new RuntimeException("Failed to save new private key", e);
            }
        }

        @Override
        public void onRemove() {
            gpgKeyStore.removePrivateKey();
        }
    }
}
