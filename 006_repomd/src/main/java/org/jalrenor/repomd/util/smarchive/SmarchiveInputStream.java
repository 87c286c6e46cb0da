package org.jalrenor.repomd.util.smarchive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * A stream that finds out by itself what it reads: compressed or not (gzip, bzip2, xz, ...), an archive or not
 * (tar, ar, zip, ...). Read as an archive, it answers the entries; read as a stream, it answers the decompressed
 * bytes (of the current entry of an archive).
 */
public class SmarchiveInputStream extends ArchiveInputStream<ArchiveEntry> {

    private final InputStream content;
    private final ArchiveInputStream<?> archive;

    private SmarchiveInputStream(InputStream content, ArchiveInputStream<?> archive) {
        this.content = content;
        this.archive = archive;
    }

    public static SmarchiveInputStream realize(InputStream in) throws IOException {
        InputStream content = new BufferedInputStream(in);
        try {
            content = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(content));
        } catch (CompressorException notCompressed) {
            // read as it is
        }
        ArchiveInputStream<?> archive = null;
        try {
            archive = new ArchiveStreamFactory().createArchiveInputStream(content);
        } catch (ArchiveException notAnArchive) {
            // a single compressed file
        }
        return new SmarchiveInputStream(content, archive);
    }

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        return archive == null ? null : archive.getNextEntry();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = archive != null ? archive.read(buffer, offset, length) : content.read(buffer, offset, length);
        count(read);
        return read;
    }

    @Override
    public void close() throws IOException {
        if (archive != null) {
            archive.close();
        }
        content.close();
    }
}
