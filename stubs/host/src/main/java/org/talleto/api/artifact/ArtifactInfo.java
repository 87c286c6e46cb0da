// Stand-in for the server core: what is deployed, by its path in the repository.
package org.talleto.api.artifact;

public class ArtifactInfo {

    private final String path;

    public ArtifactInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
