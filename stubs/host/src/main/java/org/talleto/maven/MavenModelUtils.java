// Stand-in for the server core: Maven naming helpers (a file name read as artifactId-version[-classifier].type, a
// group's path).
package org.talleto.maven;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talleto.api.maven.MavenArtifactInfo;

public abstract class MavenModelUtils {

    /**
     * The artifact id runs to the first "-" before a digit; the version to the next "-" (with a -SNAPSHOT or a
     * unique snapshot's timestamp-build after it); the classifier is what stands between it and the type.
     */
    private static final Pattern FILE_NAME = Pattern.compile(
            "(.+?)-(\\d[^-]*?(?:-SNAPSHOT|-\\d{8}\\.\\d{6}-\\d+)?)(?:-([^.]+))?\\.(tar\\.gz|tar\\.bz2|[^.]+)");

    /**
     * The coordinates read from a file name; none are set when the name is empty or not of that form.
     */
    public static MavenArtifactInfo getInfoByMatching(String fileName) {
        MavenArtifactInfo info = new MavenArtifactInfo();
        Matcher matcher = FILE_NAME.matcher(fileName == null ? "" : fileName);
        if (matcher.matches()) {
            info.setArtifactId(matcher.group(1));
            info.setVersion(matcher.group(2));
            info.setClassifier(matcher.group(3));
            info.setType(matcher.group(4));
        }
        return info;
    }

    /**
     * The group id as a path ("org.foo" is "org/foo").
     */
    public static String escapeGroupPath(String groupId) {
        return groupId.replace('.', '/');
    }

    /**
     * The maven-metadata.xml text read.
     */
    public static org.apache.maven.artifact.repository.metadata.Metadata toMavenMetadata(String metadata)
            throws java.io.IOException {
        try {
            return new org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader()
                    .read(new java.io.StringReader(metadata), false);
        } catch (org.codehaus.plexus.util.xml.pull.XmlPullParserException e) {
            throw new java.io.IOException("Invalid maven-metadata.xml: " + e.getMessage(), e);
        }
    }

    /**
     * The POM that the text holds (read leniently).
     */
    public static org.apache.maven.model.Model stringToMavenModel(String pomAsString) {
        try {
            return new org.apache.maven.model.io.xpp3.MavenXpp3Reader().read(new java.io.StringReader(pomAsString),
                    false);
        } catch (java.io.IOException | org.codehaus.plexus.util.xml.pull.XmlPullParserException e) {
            throw new RuntimeException("Failed to read POM: " + e.getMessage(), e);
        }
    }

    /**
     * The Maven coordinates of a "group:artifact:version" id (with an optional fourth part, the classifier).
     */
    public static MavenArtifactInfo getInfoFromGavString(String gav) {
        String[] parts = gav.split(":");
        MavenArtifactInfo info = new MavenArtifactInfo();
        info.setGroupId(parts.length > 0 ? parts[0] : null);
        info.setArtifactId(parts.length > 1 ? parts[1] : null);
        info.setVersion(parts.length > 2 ? parts[2] : null);
        info.setClassifier(parts.length > 3 ? parts[3] : null);
        return info;
    }
}
