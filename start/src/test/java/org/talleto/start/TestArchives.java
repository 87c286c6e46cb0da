package org.talleto.start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Writes the entries of the packages the tests make, with a fixed time, so that two builds of one package are equal
 * bytes.
 */
public final class TestArchives {

    private TestArchives() {
    }

    /**
     * Adds a file with the text to the tar archive.
     */
    public static void entry(TarArchiveOutputStream tar, String path, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(path);
        entry.setModTime(0);
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    /**
     * A Debian package as dpkg-deb builds it (an .ipk is built the same way): an ar archive of debian-binary,
     * control.tar.gz with ./control, and data.tar.gz with one file.
     */
    public static byte[] dpkg(String control, String dataPath, String dataText) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArArchiveOutputStream ar = new ArArchiveOutputStream(out)) {
            arEntry(ar, "debian-binary", "2.0\n".getBytes(StandardCharsets.US_ASCII));
            arEntry(ar, "control.tar.gz", tarGz("./control", control));
            arEntry(ar, "data.tar.gz", tarGz(dataPath, dataText));
        }
        return out.toByteArray();
    }

    private static void arEntry(ArArchiveOutputStream ar, String name, byte[] content) throws IOException {
        ar.putArchiveEntry(new ArArchiveEntry(name, content.length, 0, 0, 0100644, 0));
        ar.write(content);
        ar.closeArchiveEntry();
    }

    private static byte[] tarGz(String path, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            entry(tar, path, text);
        }
        return out.toByteArray();
    }
}
