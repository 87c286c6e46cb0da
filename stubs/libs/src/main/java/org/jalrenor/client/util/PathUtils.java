// Stand-in for the maker's client library: path helpers for '/'-separated paths.
package org.jalrenor.client.util;

public abstract class PathUtils {

    /**
     * The elements joined by commas.
     */
    public static String collectionToDelimitedString(java.util.Collection<String> elements) {
        return elements == null ? "" : String.join(",", elements);
    }

    /**
     * The text split at the delimiter, each element trimmed, empty elements left out.
     */
    public static java.util.List<String> delimitedListToStringList(String text, String delimiter) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (text != null) {
            for (String element : text.split(java.util.regex.Pattern.quote(delimiter))) {
                if (!element.trim().isEmpty()) {
                    result.add(element.trim());
                }
            }
        }
        return result;
    }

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

    /**
     * The URL without the trailing slashes, so that "http://h/x/" and "http://h/x" compare equal.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The last element of the path ("a/b/c.tgz" gives "c.tgz").
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * The path without its last element ("a/b/c.tgz" gives "a/b"; a single element gives "").
     */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash);
    }

    /**
     * What follows the last dot of the file name, null when it has none ("a/b.tar.gz" gives "gz").
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * The elements of the path between its slashes, empty ones left out ("/a//b/" gives [a, b]).
     */
    public static String[] getPathElements(String path) {
        if (path == null) {
            return new String[0];
        }
        return java.util.Arrays.stream(path.split("/")).filter(element -> !element.isEmpty()).toArray(String[]::new);
    }

    /**
     * The last element of the path, "" when it has none ("a/b/" gives "b").
     */
    public static String getLastPathElement(String path) {
        String[] elements = getPathElements(path);
        return elements.length == 0 ? "" : elements[elements.length - 1];
    }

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
     * The path without the extension of its last element ("a/b.mod" gives "a/b").
     */
    public static String stripExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        return dot <= path.lastIndexOf('/') ? path : path.substring(0, dot);
    }

    /**
     * Without leading and trailing slashes.
     */
    public static String trimSlashes(String path) {
        return trimTrailingSlashes(trimLeadingSlashes(path));
    }

    /**
     * Without leading and trailing whitespace.
     */
    public static String trimWhitespace(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * Backslashes made slashes, and runs of slashes one slash ("a//b\\c" gives "a/b/c").
     */
    public static String normalizeSlashes(String path) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * The path of the child under the parent (both paths or URLs); the child as is when it is not under the parent.
     */
    public static String getRelativePath(String parentPath, String childPath) {
        String parent = addTrailingSlash(normalizeSlashes(parentPath));
        String child = normalizeSlashes(childPath);
        return child.startsWith(parent) ? child.substring(parent.length()) : child;
    }
}
