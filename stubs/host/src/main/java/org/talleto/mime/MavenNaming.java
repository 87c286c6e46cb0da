// Stand-in for the server core: Maven naming.
package org.talleto.mime;

public class MavenNaming {

    /**
     * Whether the version is a snapshot version (ends with SNAPSHOT).
     */
    public static boolean isSnapshot(String version) {
        return version != null && version.endsWith("SNAPSHOT");
    }
}
