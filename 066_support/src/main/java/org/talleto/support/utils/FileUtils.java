/*
 * Maps a list of files to their base names in the same order, without directory parts.
 */
package org.talleto.support.utils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public abstract class FileUtils {

    public static List<String> toFileNames(List<File> files) {
        return files.stream().map(File::getName).collect(Collectors.toList());
    }
}
