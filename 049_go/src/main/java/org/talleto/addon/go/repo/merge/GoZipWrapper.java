package org.talleto.addon.go.repo.merge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

/**
 * A module zip read from a stream: kept in a temporary file while open (a zip file is read from its end), which is
 * deleted on close.
 */
public class GoZipWrapper implements AutoCloseable {

    private final File tempFile;
    private final ZipFile internalFile;

    public GoZipWrapper(InputStream inputStream) throws IOException {
        tempFile = File.createTempFile("go-module", ".zip");
        try {
            Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            internalFile = new ZipFile(tempFile);
        } catch (IOException e) {
            Files.deleteIfExists(tempFile.toPath());
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public ZipFile getInternalFile() {
        return internalFile;
    }

    @Override
    public void close() throws IOException {
        try {
            internalFile.close();
        } finally {
            Files.deleteIfExists(tempFile.toPath());
        }
    }
}
