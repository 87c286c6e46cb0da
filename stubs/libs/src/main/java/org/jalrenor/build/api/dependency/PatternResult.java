// Stand-in for the maker's build-info library: the artifacts that matched one pattern.
package org.jalrenor.build.api.dependency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatternResult implements Serializable {

    private List<PatternArtifact> patternArtifacts = new ArrayList<>();

    public PatternResult() {
    }

    public PatternResult(List<PatternArtifact> patternArtifacts) {
        this.patternArtifacts = patternArtifacts;
    }

    public List<PatternArtifact> getPatternArtifacts() {
        return patternArtifacts;
    }

    public void setPatternArtifacts(List<PatternArtifact> patternArtifacts) {
        this.patternArtifacts = patternArtifacts;
    }
}
