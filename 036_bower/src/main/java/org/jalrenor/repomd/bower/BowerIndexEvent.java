// Stand-in for the maker's Bower repository-metadata library: a change of a Bower package to index.
package org.jalrenor.repomd.bower;

import org.jalrenor.repomd.Artifact;

public abstract class BowerIndexEvent {

    public final Artifact artifact;

    protected BowerIndexEvent(Artifact artifact) {
        this.artifact = artifact;
    }

    /**
     * A package added; the version, when given, wins over the one in its bower.json.
     */
    public static class Add extends BowerIndexEvent {
        public final String version;

        public Add(Artifact artifact, String version) {
            super(artifact);
            this.version = version;
        }
    }
}
