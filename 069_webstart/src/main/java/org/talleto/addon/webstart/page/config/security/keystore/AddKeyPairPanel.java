/*
 * Runs the two-step add flow in one "panel" slot: an upload panel first, swapped for a save panel
 * once the uploaded key store opens with the given password. The uploadPanel field keeps the
 * upload panel after it leaves the tree, so the save step can still read its file and password
 * through the two getters.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import java.io.File;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;

public class AddKeyPairPanel extends TitledPanel {

    private UploadKeystorePanel uploadPanel;

    public AddKeyPairPanel(String wicketId) {
        super(wicketId);
        setOutputMarkupId(true);
        addUploadForm();
    }

    @Override
    public String getTitle() {
        return "Add Key-Pair";
    }

    private void addUploadForm() {
        newUploadForm();
        add(uploadPanel);
    }

    private void newUploadForm() {
        uploadPanel = new UploadKeystorePanel("panel", this);
    }

    public void onKeyStoreValidated() {
        replace(new SaveKeyPairPanel("panel", this));
    }

    /**
     * Deletes the current upload's file, builds a fresh upload panel in the "panel" slot,
     * whichever step is showing, then re-renders this whole panel through the ajax target.
     */
    public void reload(AjaxRequestTarget target) {
        uploadPanel.cleanupResources();
        newUploadForm();
        replace(uploadPanel);
        target.add(this);
    }

    public String getKeyStorePassword() {
        return uploadPanel.getKeystorePassword();
    }

    public File getUploadedFile() {
        return uploadPanel.getUploadedFile();
    }
}
