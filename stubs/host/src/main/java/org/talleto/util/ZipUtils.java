// Stand-in for the server core: archive helpers.
package org.talleto.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;

public abstract class ZipUtils {

    /**
     * The entry name, refused (IllegalArgumentException) when it would leave the folder it is extracted to.
     */
    public static String validateEntryName(String entryName) {
        Path normalized = Paths.get(entryName.replace('\\', '/')).normalize();
        if (normalized.isAbsolute() || normalized.startsWith("..") || entryName.startsWith("/")) {
            throw new IllegalArgumentException("Archive entry '" + entryName + "' is outside the target folder");
        }
        return normalized.toString();
    }

    /**
     * Room for the archive streams of an entry nested that many levels deep in the named archive.
     */
    public static ArchiveInputStream[] getArchiveInputStreamArray(String archiveName, int levels) {
        return new ArchiveInputStream[levels];
    }

    /**
     * The stream read as an archive of the kind the name tells (zip and its kin, tar, tar.gz/tgz).
     */
    public static ArchiveInputStream convertToArchiveInputStream(InputStream in, String archiveName)
            throws IOException {
        String name = archiveName.toLowerCase();
        if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            return new TarArchiveInputStream(new GzipCompressorInputStream(in));
        } else if (name.endsWith(".tar")) {
            return new TarArchiveInputStream(in);
        }
        return new ZipArchiveInputStream(in);
    }

    /**
     * Moves the archive stream to the entry of that path (leading slashes ignored) and returns it; null when the
     * archive has no such entry.
     */
    public static ArchiveEntry locateArchiveEntry(ArchiveInputStream in, String entryPath) throws IOException {
        String wanted = StringUtils.stripStart(entryPath, "/");
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (StringUtils.stripStart(entry.getName(), "/").equals(wanted)) {
                return entry;
            }
        }
        return null;
    }
}
