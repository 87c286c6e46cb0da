// Stand-in for the maker's client library: path helpers for '/'-separated paths.
package org.jalrenor.client.util;

public abstract class PathUtils {

    public static String addTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The first element of the path, leading slashes ignored ("a/b/c" gives "a").
     */
    public static String getFirstPathElement(String path) {
        if (path == null) {
            return null;
        }
        String stripped = trimLeadingSlashes(path);
        int slash = stripped.indexOf('/');
        return slash < 0 ? stripped : stripped.substring(0, slash);
    }

    /**
     * The path without its first element ("a/b/c" gives "b/c"; a single element gives "").
     */
    public static String stripFirstPathElement(String path) {
        if (path == null) {
            return null;
        }
        String stripped = trimLeadingSlashes(path);
        int slash = stripped.indexOf('/');
        return slash < 0 ? "" : stripped.substring(slash + 1);
    }

    public static String trimLeadingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/') {
            i++;
        }
        return path.substring(i);
    }
}
