// Stand-in for the server core: a folder's archive, streamed as it is written.
package org.talleto.api.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FolderDownloadResult implements AutoCloseable {

    private final InputStream archive;

    public FolderDownloadResult(InputStream archive) {
        this.archive = archive;
    }

    /**
     * Writes the whole archive to the output.
     */
    public void accept(OutputStream output) throws IOException {
        try (InputStream in = archive) {
            in.transferTo(output);
        }
    }

    @Override
    public void close() throws IOException {
        archive.close();
    }
}
