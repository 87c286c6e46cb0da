// Stand-in for the server core: path helpers.
package org.talleto.util;

public abstract class PathUtils {

    public static String trimTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
