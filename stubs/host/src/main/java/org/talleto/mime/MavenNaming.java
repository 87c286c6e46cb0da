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
}
