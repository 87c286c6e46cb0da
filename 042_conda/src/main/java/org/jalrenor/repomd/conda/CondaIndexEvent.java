// Stand-in for the maker's Conda repository-metadata library: a change to index: a package added or removed, or a
// whole folder (subdir) to index again.
package org.jalrenor.repomd.conda;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

public class CondaIndexEvent extends IndexEvent {

    public enum EventType {
        ADD, REMOVE, REINDEX
    }

    private final String path;
    private final EventType type;

    /**
     * @param artifact the package added or removed; null to index the whole folder
     * @param path     the folder to index when there is no artifact
     */
    public CondaIndexEvent(Artifact artifact, String path, EventType type) {
        super(artifact);
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + (getArtifact() != null ? getArtifact().getRepoId() + "/" + getArtifact().getPath() : path);
    }
}
