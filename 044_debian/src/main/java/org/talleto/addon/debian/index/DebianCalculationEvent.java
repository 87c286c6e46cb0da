/*
 * Describes a request to recompute one Debian repository's index and what it covers: a point given
 * by distribution, component and architecture, optionally one package file there, and the kind of
 * change. Every public constructor and the forced factory passes its values to the private
 * constructor. That constructor hands the repo key and passphrase to the dpkg base event. Equality
 * and hashing ignore the passphrase and compare the package only by its repo path.
 */
package org.talleto.addon.debian.index;

import java.util.Objects;

import org.talleto.addon.dpkgcommon.DpkgCalculationEvent;
import org.talleto.fs.FileInfo;

/**
 * A request to calculate the Debian index of a repository: at the coordinates (distribution, component,
 * architecture) of a package added, deleted or overridden there, all of the coordinates, or, for a trivial layout
 * repository, the whole repository (distribution "").
 */
public class DebianCalculationEvent extends DpkgCalculationEvent {

    private final String distribution;
    private final String component;
    private final String architecture;
    private final FileInfo artifact;
    private final DebianIndexEventType eventType;

    /**
     * The whole repository (trivial layout).
     */
    public DebianCalculationEvent(String repoKey, String passphrase) {
        // Distribution "" with null component and architecture stands for the whole repository, so
        // coordinates() gives "/null/null" here.
        this(repoKey, "", null, null, null, DebianIndexEventType.ALL, passphrase);
    }

    /**
     * All of the packages at the coordinates.
     */
    public DebianCalculationEvent(String repoKey, String distribution, String component, String architecture,
            String passphrase) {
        // A null artifact with type ALL makes the event cover every package at these coordinates,
        // not one file.
        this(repoKey, distribution, component, architecture, null, DebianIndexEventType.ALL, passphrase);
    }

    /**
     * The package at the coordinates.
     */
    public DebianCalculationEvent(String repoKey, String distribution, String component, String architecture,
            FileInfo artifact, DebianIndexEventType eventType) {
        this(repoKey, distribution, component, architecture, artifact, eventType, null);
    }

    /**
     * A reindex of the packages at the coordinates.
     */
    public static DebianCalculationEvent forced(String repoKey, String distribution, String component,
            String architecture) {
        // Goes through the passphrase-less constructor, so the passphrase is null and signing
        // later uses the one saved in the configuration.
        return new DebianCalculationEvent(repoKey, distribution, component, architecture, null,
                DebianIndexEventType.FORCED);
    }

    private DebianCalculationEvent(String repoKey, String distribution, String component, String architecture,
            FileInfo artifact, DebianIndexEventType eventType, String passphrase) {
        super(repoKey, passphrase);
        this.distribution = distribution;
        this.component = component;
        this.architecture = architecture;
        this.artifact = artifact;
        this.eventType = eventType;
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

    public FileInfo getArtifact() {
        return artifact;
    }

    public DebianIndexEventType getEventType() {
        return eventType;
    }

    /**
     * distribution/component/architecture
     */
    public String coordinates() {
        return distribution + "/" + component + "/" + architecture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianCalculationEvent that = (DebianCalculationEvent) o;
        // Two events that differ only in passphrase, or that hold different FileInfo objects for
        // the same repo path, count as equal.
        return Objects.equals(repoKey, that.repoKey) && Objects.equals(distribution, that.distribution)
                && Objects.equals(component, that.component) && Objects.equals(architecture, that.architecture)
                && Objects.equals(artifactPath(), that.artifactPath()) && eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including the artifact's repo path rather than the
        // FileInfo, so equal events always hash alike.
        return Objects.hash(repoKey, distribution, component, architecture, artifactPath(), eventType);
    }

    private Object artifactPath() {
        return artifact != null ? artifact.getRepoPath() : null;
    }

    @Override
    public String toString() {
        // For example, an ADD event in repo "deb" at focal/main/amd64 with a package gives "ADD
        // deb:focal/main/amd64" followed by a space and the package's relative path.
        return eventType + " " + repoKey + ":" + coordinates() + (artifact != null ? " " + artifact.getRelPath() : "");
    }
}
