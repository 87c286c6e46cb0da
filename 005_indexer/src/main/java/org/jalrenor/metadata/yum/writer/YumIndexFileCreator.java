package org.jalrenor.metadata.yum.writer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.jalrenor.metadata.model.RpmWrittenMetadata;

/**
 * Turns one index file (e.g. primary.xml) into its repodata file: gzipped into a temp file in the given folder,
 * named after its SHA-1 as createrepo names them ("repodata/&lt;sha1&gt;-primary.xml.gz"), with the SHA-1 and
 * size of the gzipped and of the open content. {@link #getPath()} is the temp file until {@link #close()}
 * deletes it.
 */
public class YumIndexFileCreator implements Closeable {

    static final String REPODATA = "repodata/";

    private final Path tempDir;
    private Path path;

    public YumIndexFileCreator(Path tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * @param indexFile the open index file
     * @param type      the data type repomd.xml names it by, e.g. "primary"
     * @param suffix    the file's suffix before ".gz", e.g. ".xml"
     * @param timestamp the time of the data in ms since the epoch, or 0 for now
     * @param openSize  the size of the open content, or 0 to take the size read
     */
    public RpmWrittenMetadata write(File indexFile, String type, String suffix, long timestamp, long openSize)
            throws IOException {
        path = Files.createTempFile(tempDir, type, suffix + ".gz");
        MessageDigest openDigest = sha1();
        MessageDigest archivedDigest = sha1();
        long readSize;
        CountingOutputStream archived;
        try (InputStream in = new DigestInputStream(Files.newInputStream(indexFile.toPath()), openDigest);
             OutputStream out = Files.newOutputStream(path)) {
            archived = new CountingOutputStream(new DigestOutputStream(out, archivedDigest));
            try (GZIPOutputStream gzip = new GZIPOutputStream(archived)) {
                readSize = IOUtils.copyLarge(in, gzip);
                gzip.finish();
                gzip.flush();
            }
        }
        String archivedSha1 = Hex.encodeHexString(archivedDigest.digest());
        RpmWrittenMetadata written = new RpmWrittenMetadata(type, REPODATA + archivedSha1 + "-" + type + suffix + ".gz",
                timestamp > 0 ? timestamp : System.currentTimeMillis());
        written.archivedDigest = archivedSha1;
        written.archivedSize = Long.toString(archived.getByteCount());
        written.openDigest = Hex.encodeHexString(openDigest.digest());
        written.openSize = Long.toString(openSize > 0 ? openSize : readSize);
        return written;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        if (path != null) {
            Files.deleteIfExists(path);
        }
    }

    static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
