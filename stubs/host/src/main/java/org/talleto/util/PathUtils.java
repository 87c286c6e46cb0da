// Stand-in for the server core: path strings.
package org.talleto.util;

public abstract class PathUtils {

    /**
     * The path with one slash added at its end when it has none.
     */
    public static String addTrailingSlash(String path) {
        if (path == null || path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

    /**
     * The path without the slashes at its end ("a/b//" gives "a/b").
     */
    public static String trimTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }
}
