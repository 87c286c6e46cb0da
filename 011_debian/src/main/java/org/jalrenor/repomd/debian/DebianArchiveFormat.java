package org.jalrenor.repomd.debian;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamBz2;
import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamGz;

/**
 * A compressed form of the Packages index, by file extension.
 */
public enum DebianArchiveFormat {
    GZIP("gz"),
    BZ2("bz2");

    public final String ext;

    DebianArchiveFormat(String ext) {
        this.ext = ext;
    }

    /**
     * The format of the extension ("gz", ".bz2", case ignored), or null for an unknown one.
     */
    public static DebianArchiveFormat from(String ext) {
        String trimmed = ext == null ? "" : ext.trim();
        String name = trimmed.startsWith(".") ? trimmed.substring(1) : trimmed;
        for (DebianArchiveFormat format : values()) {
            if (format.ext.equalsIgnoreCase(name)) {
                return format;
            }
        }
        return null;
    }

    /**
     * Orders the formats as they are declared (gzip first).
     */
    public static int compare(DebianArchiveFormat first, DebianArchiveFormat second) {
        return Integer.compare(first.ordinal(), second.ordinal());
    }

    /**
     * The compressed form of the given Packages index content.
     */
    public InputStream createPackagesIndexInputStream(String packagesContent) throws IOException {
        return createPackagesIndexInputStream(new ByteArrayInputStream(packagesContent.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The compressed form of the given Packages index, compressed as it is read.
     */
    public InputStream createPackagesIndexInputStream(InputStream packages) throws IOException {
        return this == GZIP ? new MetadataStreamGz(packages) : new MetadataStreamBz2(packages);
    }
}
