package org.jalrenor.repomd.conan.v2.index;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

/**
 * Add and Remove carry only an artifact, with a null parent path. Index carries only a parent
 * path, so getArtifact() is null for it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ConanIndexEvent extends IndexEvent {

    private final String indexParentPath;

    ConanIndexEvent(Artifact artifact, String indexParentPath) {
        super(artifact);
        this.indexParentPath = indexParentPath;
    }

    public static class Add extends ConanIndexEvent{
        public Add(Artifact artifact) { super(artifact, null); }
    }

    public static class Remove extends ConanIndexEvent {
        public Remove(Artifact artifact) { super(artifact, null); }
    }

    public static class Index extends ConanIndexEvent {
        /**
         * The index folders to index again (a recipe's, and its packages'); empty when made for one path.
         */
        @lombok.Getter
        private final java.util.List<String> paths;

        public Index(String path) {
            super(null, path);
            paths = java.util.Collections.emptyList();
        }

        /**
         * All index folders of one recipe: the recipe folder (the parent path) and its package id folders.
         */
        public Index(String packageIdentifier, java.util.List<String> paths) {
            super(null, packageIdentifier);
            this.paths = paths;
        }
    }

    /**
     * Marks the end of a whole repository's reindex.
     */
    public static class ReindexCompleted extends ConanIndexEvent {
        public ReindexCompleted() { super(null, null); }
    }
}
