// Stand-in for the server core: archive helpers.
package org.talleto.util;

import java.nio.file.Path;
import java.nio.file.Paths;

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
}
