// Stand-in for the maker's common library: writing zip, tar and tar.gz archives with commons-compress.
package org.jalrenor.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jalrenor.common.archive.ArchiveType;

public abstract class ArchiveUtils {

    /**
     * An archive stream of the type over the output (gzip-compressed for tar.gz and tgz).
     */
    public static ArchiveOutputStream createArchiveOutputStream(OutputStream output, ArchiveType archiveType)
            throws IOException {
        switch (archiveType) {
            case ZIP:
                return new ZipArchiveOutputStream(output);
            case TAR:
                return longFileNames(new TarArchiveOutputStream(output));
            case TARGZ:
            case TGZ:
                return longFileNames(new TarArchiveOutputStream(new GzipCompressorOutputStream(output)));
            default:
                throw new IllegalArgumentException("Unsupported archive type: " + archiveType);
        }
    }

    /**
     * An entry of the type for a file of that name and size.
     */
    public static ArchiveEntry createArchiveEntry(String relativePath, ArchiveType archiveType, long size) {
        String name = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        if (archiveType == ArchiveType.ZIP) {
            ZipArchiveEntry entry = new ZipArchiveEntry(name);
            entry.setSize(size);
            return entry;
        }
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(size);
        return entry;
    }

    private static TarArchiveOutputStream longFileNames(TarArchiveOutputStream stream) {
        stream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        return stream;
    }
}
