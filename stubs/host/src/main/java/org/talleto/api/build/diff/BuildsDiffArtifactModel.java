// Stand-in for the server core: an artifact in the diff of two builds.
package org.talleto.api.build.diff;

public class BuildsDiffArtifactModel extends BuildsDiffBaseFileModel {

    private String module;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
