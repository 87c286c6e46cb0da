// Stand-in for the server core's web UI: a form with one file field; the uploaded file is saved to a temporary file
// and handed to the listener, and kept until it is removed.
package org.talleto.webapp.wicket.panel.upload;

import java.io.File;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.talleto.common.wicket.panel.upload.UploadListener;

public class DefaultFileUploadForm extends Form<Object> {

    private final UploadListener listener;
    private final FileUploadField fileUploadField = new FileUploadField("file");
    private File uploadedFile;

    public DefaultFileUploadForm(String id, UploadListener listener) {
        super(id);
        this.listener = listener;
        setMultiPart(true);
        add(fileUploadField);
    }

    @Override
    protected void onSubmit() {
        FileUpload upload = fileUploadField.getFileUpload();
        if (upload == null) {
            return;
        }
        try {
            File file = File.createTempFile("upload-", "-" + upload.getClientFileName());
            upload.writeTo(file);
            uploadedFile = file;
            listener.onFileSaved(file);
        } catch (Exception e) {
            listener.onException();
        }
    }

    /**
     * The file last uploaded, null when none is kept.
     */
    public File getUploadedFile() {
        return uploadedFile;
    }

    public void removeUploadedFile() {
        if (uploadedFile != null) {
            uploadedFile.delete();
            uploadedFile = null;
        }
    }
}
