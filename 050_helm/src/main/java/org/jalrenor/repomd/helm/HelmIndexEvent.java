// Stand-in for the maker's Helm repository-metadata library: a change of a chart to index.
package org.jalrenor.repomd.helm;

import java.util.Objects;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

public abstract class HelmIndexEvent extends IndexEvent {

    protected HelmIndexEvent(Artifact artifact) {
        super(artifact);
    }

    /**
     * Events of one kind are equal when their artifacts are.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && Objects.equals(getArtifact(), ((HelmIndexEvent) o).getArtifact());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), getArtifact());
    }

    /**
     * A chart stored: its Chart.yaml is read and its entry put in index.yaml.
     */
    public static class Add extends HelmIndexEvent {

        public Add(Artifact artifact) {
            super(artifact);
        }
    }

    /**
     * A chart deleted: the entry of that name and version leaves index.yaml.
     */
    public static class Remove extends HelmIndexEvent {
        public final String name;
        public final String version;

        public Remove(Artifact artifact, String name, String version) {
            super(artifact);
            this.name = name;
            this.version = version;
        }
    }
}
