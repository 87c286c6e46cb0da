// Stand-in for the server core: the Maven coordinates of an artifact (group, artifact, version, classifier, type).
package org.talleto.api.maven;

public class MavenArtifactInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String classifier;
    private String type;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The coordinates of a path of the Maven layout (group/path/artifactId/version/artifactId-version...); none are
     * set when the path is not of that form.
     */
    public static MavenArtifactInfo fromRepoPath(org.talleto.repo.RepoPath repoPath) {
        MavenArtifactInfo info = new MavenArtifactInfo();
        String[] parts = repoPath.getPath().split("/");
        if (parts.length < 4) {
            return info;
        }
        String name = parts[parts.length - 1];
        String version = parts[parts.length - 2];
        String artifactId = parts[parts.length - 3];
        String baseVersion = version.endsWith("-SNAPSHOT") ? version.substring(0, version.length() - 9) : version;
        if (!name.startsWith(artifactId + "-" + baseVersion)) {
            return info;
        }
        info.setGroupId(String.join(".", java.util.Arrays.copyOf(parts, parts.length - 3)));
        info.setArtifactId(artifactId);
        info.setVersion(version);
        return info;
    }

    /**
     * Whether group, artifact and version are known.
     */
    public boolean isValid() {
        return groupId != null && !groupId.isEmpty() && artifactId != null && version != null;
    }
}
