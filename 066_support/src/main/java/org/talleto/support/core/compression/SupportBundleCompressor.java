/*
 * Turns a bundle's collected temporary folder into one zip in the output directory and then
 * deletes the folder. compress walks the tree and writes each regular file as an entry named
 * relative to the folder's parent. It returns the zip in a one-element list.
 */
package org.talleto.support.core.compression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Compresses a collected folder into one zip.
 */
public abstract class SupportBundleCompressor {

    /**
     * Zips the folder (entries under the folder's name) into {@code <outputDir>/<folder name>.zip} and removes the
     * folder.
     *
     * @return the zip
     */
    public static List<File> compress(File archiveTmpDir, File outputDir) {
        File zip = new File(outputDir, archiveTmpDir.getName() + ".zip");
        // Relativizing against the parent keeps the folder name as the top entry; for example,
        // /tmp/b1/logs/a.log becomes b1/logs/a.log.
        Path base = archiveTmpDir.getParentFile().toPath();
        try (OutputStream out = new FileOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(archiveTmpDir.toPath())) {
            // Sorting the paths gives a stable entry order. Only regular files become entries, so
            // empty directories are left out.
            for (Path path : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Zip entry names need '/' as the separator, so the platform separator is
                // replaced.
                zipOut.putNextEntry(new ZipEntry(base.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zipOut);
                zipOut.closeEntry();
            }
        } catch (IOException e) {
            // The exception skips the delete below, so the temporary folder stays on disk when
            // compression fails.
            throw new IllegalStateException("Failed to compress " + archiveTmpDir + ": " + e.getMessage(), e);
        }
        FileUtils.deleteQuietly(archiveTmpDir);
        List<File> files = new ArrayList<>();
        files.add(zip);
        return files;
    }
}
