// Stand-in for the maker's common library: writing zip, tar and tar.gz archives with commons-compress.
package org.jalrenor.common;

import java.io.File;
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

    /**
     * Writes the files under the folder (with recurse, those of its subfolders too) into an archive of the type, each
     * by its path relative to the folder, in the order of their paths.
     */
    public static void archive(File sourceDir, File archiveFile, boolean recurse, ArchiveType archiveType)
            throws IOException {
        java.util.List<File> files = new java.util.ArrayList<>(
                org.apache.commons.io.FileUtils.listFiles(sourceDir, null, recurse));
        files.sort(java.util.Comparator.comparing(File::getPath));
        try (OutputStream out = new java.io.FileOutputStream(archiveFile);
             ArchiveOutputStream archive = createArchiveOutputStream(out, archiveType)) {
            for (File file : files) {
                String relativePath = sourceDir.toPath().relativize(file.toPath()).toString().replace('\\', '/');
                archive.putArchiveEntry(createArchiveEntry(relativePath, archiveType, file.length()));
                java.nio.file.Files.copy(file.toPath(), archive);
                archive.closeArchiveEntry();
            }
            archive.finish();
        }
    }

    private static TarArchiveOutputStream longFileNames(TarArchiveOutputStream stream) {
        stream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        return stream;
    }
}
