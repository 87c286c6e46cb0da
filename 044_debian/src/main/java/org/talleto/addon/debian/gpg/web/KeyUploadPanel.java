/*
 * Shows one GPG key slot with a status line, a Remove link and a file-upload form, and delegates
 * every key-specific action to a KeyUploadAdapter. The status component is rebuilt whenever the
 * key state changes. When a key is present and the adapter has a download target, the status is a
 * link; otherwise it is a label. Removal is handled over Ajax. An upload arrives through the
 * UploadListener callbacks: the saved file is read, installed through the adapter, and then
 * deleted.
 */
package org.talleto.addon.debian.gpg.web;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledExternalLink;
import org.talleto.common.wicket.panel.upload.UploadListener;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.webapp.wicket.panel.advanced.WhiteTitlePanel;
import org.talleto.webapp.wicket.panel.upload.DefaultFileUploadForm;

public class KeyUploadPanel extends WhiteTitlePanel implements UploadListener {
    private final KeyUploadAdapter uploadAdapter;
    @SpringBean
    private GpgKeyStore gpgKeyStore;

    private DefaultFileUploadForm publicKeyForm;
    private Component status;

    /**
     * Read once from the adapter when the panel is built, then reused each time the status is
     * rebuilt.
     */
    private String installedStatus;
    private String notInstalledStatus;

    private TitledAjaxLink removeButton;

    public KeyUploadPanel(String id, KeyUploadAdapter uploadAdapter) {
        super(id);
        this.uploadAdapter = uploadAdapter;
        installedStatus = uploadAdapter.getInstalledStatus();
        notInstalledStatus = uploadAdapter.getNotInstalledStatus();
        try {
            createForm();
        } catch (IOException e) {
            throw new RuntimeException("Failed to create key upload form", e);
        }
    }

    private void createForm() throws IOException {
        publicKeyForm = new DefaultFileUploadForm("pgpPublicKeyForm", this);
        // Must run before the branch below, because onKeyUploaded and onKeyRemoved both set
        // removeButton's enabled state.
        createRemoveButton();
        if (uploadAdapter.isInstalled()) {
            onKeyUploaded();
        } else {
            onKeyRemoved();
        }

        publicKeyForm.add(new Label("formTitle", uploadAdapter.getTitle()));
        publicKeyForm.add(new HelpBubble("publicKeyForm.help", uploadAdapter.getHelpMessage()));

        add(publicKeyForm);
    }

    private void createRemoveButton() {
        removeButton = new TitledAjaxLink("publicKeyRemove", "Remove") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                uploadAdapter.onRemove();
                Session.get().info("Key was removed");
                onKeyRemoved();
                AjaxUtils.refreshFeedback();
                // onKeyRemoved has just swapped in a new status label, so the current status
                // component and the now-disabled button are re-rendered.
                target.add(status, removeButton);
            }
        };
        publicKeyForm.add(removeButton);
    }

    private void onKeyUploaded() {
        removeButton.setEnabled(true);
        // A blank target, such as the private key's "", falls back to a plain installed label.
        if (StringUtils.isNotBlank(uploadAdapter.getDownloadTarget())) {
            createLinkStatus();
        } else {
            createLabelStatus(installedStatus);
        }
    }

    private void createLinkStatus() {
        status = new TitledExternalLink("publicKeyStatus", installedStatus,
                uploadAdapter.getDownloadTarget());
        status.setOutputMarkupId(true);
        // Both status kinds use the id "publicKeyStatus", so each rebuild replaces the previous
        // component; the markup id lets Ajax responses re-render it.
        publicKeyForm.addOrReplace(status);
        status.setEnabled(true);
        status.add(new CssClass("item-link"));
    }

    private void onKeyRemoved() {
        removeButton.setEnabled(false);
        createLabelStatus(notInstalledStatus);
    }

    private void createLabelStatus(String statusString) {
        status = new Label("publicKeyStatus", statusString);
        status.setOutputMarkupId(true);
        publicKeyForm.addOrReplace(status);
        status.setDefaultModel(Model.of(statusString));
        status.setEnabled(false);
        // Clears the class attribute, so a label that replaced a link does not keep the link
        // styling.
        status.add(new AttributeModifier("class", ""));
    }

    @Override
    public void info(String s) {
    }

    @Override
    public void onException() {
        Session.get().error("Failed to upload new GPG key file");
    }

    @Override
    public void onFileSaved(File file) {
        try {
            String key = FileUtils.readFileToString(file);
            // An adapter that rethrows on failure lands in the catch below, which reports the
            // error instead of the success message.
            uploadAdapter.onInstall(key);
            Session.get().info("New key was saved");
            onKeyUploaded();
            // The upload is not answered through Ajax here, so the whole page is rendered again to
            // show the new status and the enabled Remove link.
            setResponsePage(this.getPage());
        } catch (Exception e) {
            onException();
        } finally {
            // The uploaded file is deleted whether installing succeeded or failed.
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Held as a field of a Wicket component, so it must be serializable along with the page.
     */
    public interface KeyUploadAdapter extends Serializable {
        String getTitle();

        String getDownloadTarget();

        String getHelpMessage();

        boolean isInstalled();

        String getInstalledStatus();

        String getNotInstalledStatus();

        void onInstall(String key);

        void onRemove();
    }
}
