// Stand-in for the server core: Maven file naming.
package org.talleto.mime;

public final class MavenNaming {

    private MavenNaming() {
    }

    /**
     * Whether the path is a maven-metadata.xml (or one of its checksums).
     */
    public static boolean isMavenMetadata(String path) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.startsWith("maven-metadata") && name.contains(".xml");
    }

    /**
     * Whether the path is a file of a Nexus Maven index (in the repository's .index folder).
     */
    public static boolean isIndex(String path) {
        return path != null && (path.startsWith(".index/") || path.contains("/.index/"))
                && path.substring(path.lastIndexOf('/') + 1).startsWith("nexus-maven-repository-index");
    }

    private static final java.util.regex.Pattern UNIQUE_SNAPSHOT =
            java.util.regex.Pattern.compile(".*-(\\d{8}\\.\\d{6})-\\d+(?:-[^/]+)?\\.[^/]+");

    public static boolean isPom(String path) {
        return path != null && path.endsWith(".pom");
    }

    /**
     * Whether the file name carries a unique snapshot version (artifact-1.0-20240101.120000-3.jar).
     */
    public static boolean isUniqueSnapshotFileName(String fileName) {
        return fileName != null && UNIQUE_SNAPSHOT.matcher(fileName).matches();
    }

    /**
     * The timestamp of a unique snapshot file's version (20240101.120000); null when it has none.
     */
    public static String getUniqueSnapshotVersionTimestamp(String path) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        java.util.regex.Matcher matcher = UNIQUE_SNAPSHOT.matcher(name);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Whether the version is a snapshot version (ends with SNAPSHOT).
     */
    public static boolean isSnapshot(String version) {
        return version != null && version.endsWith("SNAPSHOT");
    }
}
