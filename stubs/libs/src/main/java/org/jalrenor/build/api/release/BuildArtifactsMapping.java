// Stand-in for the maker's build-info library: an input pattern of a build's artifacts and the output path it maps them to.
package org.jalrenor.build.api.release;

import java.io.Serializable;

public class BuildArtifactsMapping implements Serializable {

    private String input;
    private String output;

    public BuildArtifactsMapping() {
    }

    public BuildArtifactsMapping(String input, String output) {
        this.input = input;
        this.output = output;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
