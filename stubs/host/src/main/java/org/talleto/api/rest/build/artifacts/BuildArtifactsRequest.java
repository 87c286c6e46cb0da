// Stand-in for the server core: asks for the artifacts of a build run (by number, or LATEST/LAST_RELEASE, or the
// latest of a status), from some repositories, mapped to output paths, as a list or an archive of a type.
package org.talleto.api.rest.build.artifacts;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.jalrenor.common.archive.ArchiveType;

public class BuildArtifactsRequest {

    private String buildName;
    private String buildNumber;
    private String buildStatus;
    private List<String> repos;
    private List<BuildArtifactsMapping> mappings;
    private ArchiveType type;

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildStatus() {
        return buildStatus;
    }

    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
    }

    public List<String> getRepos() {
        return repos;
    }

    public void setRepos(List<String> repos) {
        this.repos = repos;
    }

    public List<BuildArtifactsMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<BuildArtifactsMapping> mappings) {
        this.mappings = mappings;
    }

    @JsonProperty("archiveType")
    public ArchiveType getType() {
        return type;
    }

    @JsonProperty("archiveType")
    public void setType(ArchiveType type) {
        this.type = type;
    }
}
