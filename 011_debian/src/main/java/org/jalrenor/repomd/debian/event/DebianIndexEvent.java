/*
 * Describes one change for the indexer to apply at a single distribution, component and
 * architecture. The static factories fix the event type, and ALL always passes a null artifact.
 * Equality uses the type, the place and the artifact's path, so events holding different Artifact
 * objects for the same path are equal. Events used as map keys or collected in sets therefore
 * merge by path.
 */
package org.jalrenor.repomd.debian.event;

import java.util.Objects;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.index.DeltaIndexEventType;

/**
 * A change to index at one distribution, component and architecture: a package added, overridden or deleted there,
 * or (ALL, or ADD without a package) the whole Packages index of that place to recalculate.
 */
public class DebianIndexEvent extends IndexEvent {

    /**
     * Gives the indexer the choice between removing a stanza (DELETE), replacing it (ADD or
     * OVERRIDE) or rebuilding the whole index (ALL).
     */
    private final DeltaIndexEventType eventType;
    private final String distribution;
    private final String component;
    private final String architecture;

    /**
     * The artifact goes to IndexEvent and may be null; the place fields are stored as given.
     */
    public DebianIndexEvent(Artifact artifact, DeltaIndexEventType eventType, String distribution, String component,
            String architecture) {
        super(artifact);
        this.eventType = eventType;
        this.distribution = distribution;
        this.component = component;
        this.architecture = architecture;
    }

    /**
     * The factories are named after the event types and differ only in the type they pass.
     */
    public static DebianIndexEvent ADD(Artifact artifact, String distribution, String component, String architecture) {
        return new DebianIndexEvent(artifact, DeltaIndexEventType.ADD, distribution, component, architecture);
    }

    public static DebianIndexEvent DELETE(Artifact artifact, String distribution, String component,
            String architecture) {
        return new DebianIndexEvent(artifact, DeltaIndexEventType.DELETE, distribution, component, architecture);
    }

    public static DebianIndexEvent OVERRIDE(Artifact artifact, String distribution, String component,
            String architecture) {
        return new DebianIndexEvent(artifact, DeltaIndexEventType.OVERRIDE, distribution, component, architecture);
    }

    /**
     * Takes no artifact, so isWholeIndex is always true for the result.
     */
    public static DebianIndexEvent ALL(String distribution, String component, String architecture) {
        return new DebianIndexEvent(null, DeltaIndexEventType.ALL, distribution, component, architecture);
    }

    public DeltaIndexEventType getEventType() {
        return eventType;
    }

    public String getDistribution() {
        return distribution;
    }

    public String getComponent() {
        return component;
    }

    public String getArchitecture() {
        return architecture;
    }

    /**
     * Whether the whole Packages index of the event's place is to be recalculated (no single package given).
     */
    public boolean isWholeIndex() {
        // Decided by the artifact alone, so an ADD built with a null artifact also counts as a
        // whole-index event.
        return getArtifact() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianIndexEvent that = (DebianIndexEvent) o;
        // Artifacts are compared only by path; two events with different Artifact objects at the
        // same path are equal.
        return eventType == that.eventType && Objects.equals(distribution, that.distribution)
                && Objects.equals(component, that.component) && Objects.equals(architecture, that.architecture)
                && Objects.equals(path(), that.path());
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, path included.
        return Objects.hash(eventType, distribution, component, architecture, path());
    }

    /**
     * Null for events without an artifact, which keeps equals, hashCode and toString null-safe.
     */
    private String path() {
        return getArtifact() == null ? null : getArtifact().getPath();
    }

    @Override
    public String toString() {
        // For example "ADD stable/main/amd64 pool/a.deb", or "ALL stable/main/amd64" when there is
        // no artifact.
        return eventType + " " + distribution + "/" + component + "/" + architecture + (path() == null ? "" : " " + path());
    }
}
