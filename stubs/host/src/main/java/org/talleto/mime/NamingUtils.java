// Stand-in for the server core: what kind of file a path names.
package org.talleto.mime;

public abstract class NamingUtils {

    private NamingUtils() {
    }

    /**
     * A checksum file of another file: its name ends with .sha1, .sha256 or .md5.
     */
    public static boolean isChecksum(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.endsWith(".sha1") || lower.endsWith(".sha256") || lower.endsWith(".md5");
    }
}
