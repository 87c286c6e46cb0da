/*
 * Index event that carries an artifact plus a package name string. Its two nested subclasses only
 * mark whether the event is an addition or a deletion, and both pass their arguments unchanged to
 * the shared protected constructor.
 */
package org.jalrenor.repomd.composer;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

/**
 * Composer index event class.
 */
public class ComposerIndexEvent extends IndexEvent {
    private final String name;

    protected ComposerIndexEvent(Artifact artifact, String name) {
        super(artifact);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static class Add extends ComposerIndexEvent {
        public Add(Artifact artifact, String name) {
            super(artifact, name);
        }
    }

    public static class Delete extends ComposerIndexEvent {
        public Delete(Artifact artifact, String name) {
            super(artifact, name);
        }
    }
}
