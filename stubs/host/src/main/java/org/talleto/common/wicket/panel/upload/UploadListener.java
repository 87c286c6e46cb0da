// Stand-in for the server core's web UI: told what became of a file uploaded through an upload form.
package org.talleto.common.wicket.panel.upload;

import java.io.File;

public interface UploadListener {

    void onException();

    void onFileSaved(File file);

    /**
     * Told a message of the upload.
     */
    void info(String message);
}
