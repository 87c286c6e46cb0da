package org.jalrenor.repomd.util;

/**
 * Path helpers for repository paths ('/' separated).
 */
public abstract class PathUtils {

    private PathUtils() {
    }

    /**
     * The last element of the path: "a/b/c.tgz" gives "c.tgz".
     */
    /**
     * The elements of the path ("a/b" is [a, b]; "" is none).
     */
    public static String[] getPathElements(String path) {
        return java.util.Arrays.stream(path.split("/")).filter(element -> !element.isEmpty()).toArray(String[]::new);
    }

    /**
     * The first element of the path: "a/b/c.tgz" and "/a/b" give "a"; "" gives "".
     */
    public static String getFirstPathElement(String path) {
        String[] elements = getPathElements(path);
        return elements.length == 0 ? "" : elements[0];
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * The folder part of a path that ends with the given file name: ("a/b/c.tgz", "c.tgz") gives "a/b", and a bare
     * file name gives "".
     */
    public static String getFilePath(String path, String fileName) {
        if (path == null || fileName == null || !path.endsWith(fileName)) {
            return path;
        }
        String folder = path.substring(0, path.length() - fileName.length());
        return folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
    }

    /**
     * The extension of the file name, after its last dot: "a/foo-1.0.tar.gz" gives "gz"; "" when it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int index = name == null ? -1 : name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * The last element of the path, as getFileName: "a/b/c.ipk" gives "c.ipk".
     */
    public static String getLastPathElement(String path) {
        return getFileName(path);
    }

    /**
     * The folder part of the path: "a/b/c.ipk" gives "a/b", and a path of one element gives "".
     */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index);
    }

    public static String addTrailingSlash(String path) {
        if (path == null || path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

    /**
     * Drops the first element of the path: "package/lib/a.js" gives "lib/a.js"; a path of one element gives "".
     */
    public static String stripFirstPathElement(String path) {
        if (path == null) {
            return null;
        }
        String stripped = path.startsWith("/") ? path.substring(1) : path;
        int index = stripped.indexOf('/');
        return index < 0 ? "" : stripped.substring(index + 1);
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

    /**
     * The path without the slashes at its end: "http://host/api/" gives "http://host/api".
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

    /**
     * Without leading and trailing slashes: "/a/b/" gives "a/b".
     */
    public static String trimSlashes(String path) {
        return trimTrailingSlashes(trimLeadingSlashes(path));
    }
}
