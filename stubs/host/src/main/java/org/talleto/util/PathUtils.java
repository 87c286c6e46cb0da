// Stand-in for the server core: path strings.
package org.talleto.util;

public abstract class PathUtils {

    /**
     * The path with one slash added at its end when it has none.
     */
    public static String addTrailingSlash(String path) {
        return org.jalrenor.client.util.PathUtils.addTrailingSlash(path);
    }

    /**
     * The path without the slashes at its end ("a/b//" gives "a/b").
     */
    public static String trimTrailingSlashes(String path) {
        return org.jalrenor.client.util.PathUtils.trimTrailingSlashes(path);
    }

    /**
     * The values joined with commas ("" for none).
     */
    public static String collectionToDelimitedString(java.util.Collection<String> values) {
        return values == null ? "" : String.join(",", values);
    }
}
