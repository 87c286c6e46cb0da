package org.jalrenor.metadata.yum.writer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.jalrenor.metadata.model.RpmWrittenMetadata;

/**
 * Turns one index file into its gzipped repodata file in a temp folder.
 */
public class YumIndexFileCreator implements Closeable {

    private final Path tempDir;
    private Path path;

    public YumIndexFileCreator(Path tempDir) {
        this.tempDir = tempDir;
    }

    public RpmWrittenMetadata write(File indexFile, String type, String suffix, long timestamp, long openSize)
            throws IOException {
        throw new UnsupportedOperationException("not yet");
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
    }
}
