/*
 * First step of adding a key pair: a file upload form plus the key store password. When the form
 * reports a saved file through onFileSaved, the panel tries to open the file with the password
 * and, on success, tells the parent to swap in the save step. cleanupResources deletes the
 * uploaded file. It runs either from the parent's reload or on detach during a request whose page
 * is not this panel's page.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import java.io.File;

import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.webstart.keystore.KeyStoreHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.panel.upload.UploadListener;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.webapp.wicket.panel.upload.DefaultFileUploadForm;

public class UploadKeystorePanel extends Panel implements UploadListener {

    @SpringBean
    private SecurityService securityService;

    private DefaultFileUploadForm uploadForm;
    private PasswordTextField keystorePasswordField;
    private final AddKeyPairPanel parent;

    public UploadKeystorePanel(String wicketId, AddKeyPairPanel parent) {
        super(wicketId);
        this.parent = parent;
        addUploadForm();
    }

    private void addUploadForm() {
        // This panel is handed to the form as the UploadListener that receives its upload events.
        uploadForm = new DefaultFileUploadForm("uploadKeystoreForm", this);
        add(uploadForm);

        keystorePasswordField = new PasswordTextField("keystorePassword", new Model());
        uploadForm.add(keystorePasswordField);
        uploadForm.add(new HelpBubble("keystorePassword.help", "The Key Store password"));
    }

    @Override
    public void onException() {
    }

    @Override
    public void onFileSaved(File file) {
        // A wrong password or an unreadable file leaves this panel in place with a session error,
        // so the user can upload again.
        if (validateKeyStore()) {
            parent.onKeyStoreValidated();
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // When WicketUtils.getPage() gives a page other than this panel's page, the uploaded file
        // is deleted. A detach on the same page keeps the file for the save step.
        Page targetPage = WicketUtils.getPage();
        Page page = getPage();
        if (targetPage != null && !page.equals(targetPage)) {
            cleanupResources();
        }
    }

    /**
     * Validate key store using the provided password
     *
     * @return true if key store password is valid
     */
    public boolean validateKeyStore() {
        try {
            // Success only means loadKeyStore returned without throwing. Its result is discarded
            // here, and SaveKeyPairPanel loads the file again.
            KeyStoreHelper.loadKeyStore(uploadForm.getUploadedFile(),
                    keystorePasswordField.getDefaultModelObjectAsString());
            return true;
        } catch (Exception e) {
            Session.get().error(e.getMessage());
            return false;
        }
    }

    /**
     * Called by the parent's reload and by onDetach; deletes the stored upload through the form.
     */
    protected void cleanupResources() {
        uploadForm.removeUploadedFile();
    }

    String getKeystorePassword() {
        return keystorePasswordField.getDefaultModelObjectAsString();
    }

    /**
     * Reports an info message on this panel for the upload form
     */
    @Override
    public void info(String message) {
        super.info(message);
    }

    File getUploadedFile() {
        return uploadForm.getUploadedFile();
    }
}
