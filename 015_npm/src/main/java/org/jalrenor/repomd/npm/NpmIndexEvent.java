/*
 * Carries an artifact together with its npm package name, version and a set of removed dist-tag
 * property names, as an index event. Add and Delete differ only in their type, and both hand every
 * value to one shared constructor.
 */
package org.jalrenor.repomd.npm;

import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

public abstract class NpmIndexEvent extends IndexEvent {
    private final String name;
    private final String version;
    private final Set<String> deletedDistTagsProperties;

    public Set<String> getDeletedDistTagsProperties() {
        return deletedDistTagsProperties;
    }

    /**
     * Package-private, so the Add and Delete subclasses are the way to create events from outside
     * the package.
     */
    NpmIndexEvent(Artifact artifact, String name, String version, Set<String> deletedDistTagsProperties) {
        super(artifact);
        this.name = name;
        this.version = version;
        // The set is kept as the caller passed it and is returned as it is by the getter.
        this.deletedDistTagsProperties = deletedDistTagsProperties;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Only the npm fields are printed; the artifact held by the superclass is left out.
        return "NpmIndexEvent{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", deletedDistTagsProperties=" + deletedDistTagsProperties +
                '}';
    }

    public static class Add extends NpmIndexEvent {
        public Add(Artifact artifact, String name, String version,
                Set<String> deletedDistTagsProperties) {
            super(artifact, name, version, deletedDistTagsProperties);
        }
    }

    public static class Delete extends NpmIndexEvent {
        public Delete(Artifact artifact, String name, String version,
                Set<String> deletedDistTagsProperties) {
            super(artifact, name, version, deletedDistTagsProperties);
        }
    }
}
