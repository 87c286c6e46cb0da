// Stand-in for the server core: what kind of file a path names, and the MIME type of a file by its extension.
package org.talleto.mime;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public abstract class NamingUtils {

    private static final Map<String, String> BY_EXTENSION = new HashMap<>();

    static {
        BY_EXTENSION.put("gem", "application/x-rubygems");
        BY_EXTENSION.put("rz", "application/x-ruby-marshal");
        BY_EXTENSION.put("gz", "application/x-gzip");
        BY_EXTENSION.put("tgz", "application/x-gzip");
        BY_EXTENSION.put("zip", "application/zip");
        BY_EXTENSION.put("jar", "application/java-archive");
        BY_EXTENSION.put("json", "application/json");
        BY_EXTENSION.put("xml", "application/xml");
        BY_EXTENSION.put("yaml", "application/yaml");
        BY_EXTENSION.put("yml", "application/yaml");
        BY_EXTENSION.put("txt", "text/plain");
    }

    private NamingUtils() {
    }

    /**
     * A checksum file of another file: its name ends with .sha1, .sha256 or .md5.
     */
    public static boolean isChecksum(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.endsWith(".sha1") || lower.endsWith(".sha256") || lower.endsWith(".md5");
    }

    public static String getMimeTypeByPathAsString(String path) {
        return BY_EXTENSION.getOrDefault(FilenameUtils.getExtension(path).toLowerCase(), "application/octet-stream");
    }

    /**
     * The path of an item's metadata of the name (e.g. "a/b.jar:properties").
     */
    public static String getMetadataPath(String path, String metadataName) {
        return path + ":" + metadataName;
    }

    public static MimeType getMimeType(String fileName) {
        return org.talleto.common.ArtifactoryHome.get().getMimeTypes().getByFileName(fileName);
    }

    public static boolean isNuPkgFile(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".nupkg");
    }

    /**
     * An npm package tarball (.tgz).
     */
    public static boolean isNpmFile(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".tgz");
    }

    /**
     * A Java archive of some kind (jar, war, ear, sar, har, rar, jar variants of Android and OSGi).
     */
    public static boolean isJarVariant(String fileName) {
        String extension = FilenameUtils.getExtension(fileName == null ? "" : fileName).toLowerCase();
        return java.util.Arrays.asList("jar", "war", "ear", "sar", "har", "rar", "aar", "apk", "hpi", "jpi")
                .contains(extension);
    }

    public static boolean isPom(String path) {
        return MavenNaming.isPom(path);
    }
}
