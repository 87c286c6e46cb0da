// Stand-in for the maker's build-info library: asks for the artifacts of a build run that match some patterns.
package org.jalrenor.build.api.dependency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BuildPatternArtifactsRequest implements Serializable {

    private String buildName;
    private String buildNumber;
    private boolean transitive;
    private List<Pattern> patterns = new ArrayList<>();

    public BuildPatternArtifactsRequest() {
    }

    public BuildPatternArtifactsRequest(String buildName, String buildNumber) {
        this.buildName = buildName;
        this.buildNumber = buildNumber;
    }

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

    public boolean isTransitive() {
        return transitive;
    }

    public void setTransitive(boolean transitive) {
        this.transitive = transitive;
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<Pattern> patterns) {
        this.patterns = patterns;
    }

    public void addPattern(Pattern pattern) {
        patterns.add(pattern);
    }
}
