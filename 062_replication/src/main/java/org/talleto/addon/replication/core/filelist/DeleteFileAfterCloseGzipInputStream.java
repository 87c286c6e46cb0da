/*
 * Reads a gzip-compressed file and deletes that file from disk once the stream is closed, so a
 * temporary compressed copy lasts only as long as its reader.
 */
package org.talleto.addon.replication.core.filelist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class DeleteFileAfterCloseGzipInputStream extends GZIPInputStream {

    private File inputFile;

    public DeleteFileAfterCloseGzipInputStream(File in) throws IOException {
        super(new FileInputStream(in));
        inputFile = in;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first so the file handle is released before deletion; Files.delete
        // throws if the file no longer exists.
        super.close();
        Files.delete(inputFile.toPath());
    }
}
