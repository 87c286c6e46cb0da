/*
 * Records where a Debian package is published as three collections: distributions, components and
 * architectures. Instances compare by value. NOT_FOUND is one shared instance whose three
 * collections are empty.
 */
package org.jalrenor.repomd.debian.event;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * The distributions, components and architectures a package is published in.
 */
public class DebianArtifactDistributionCoordinates {

    /**
     * A package published nowhere.
     */
    public static final DebianArtifactDistributionCoordinates NOT_FOUND = new DebianArtifactDistributionCoordinates(
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

    /**
     * The fields are final, but the constructor stores the given collections without copying them.
     * Changing one afterwards changes this object's equality and hash.
     */
    private final Collection<String> distributions;
    private final Collection<String> components;
    private final Collection<String> architectures;

    public DebianArtifactDistributionCoordinates(Collection<String> distributions, Collection<String> components,
            Collection<String> architectures) {
        this.distributions = distributions;
        this.components = components;
        this.architectures = architectures;
    }

    public Collection<String> getDistributions() {
        return distributions;
    }

    public Collection<String> getComponents() {
        return components;
    }

    public Collection<String> getArchitectures() {
        return architectures;
    }

    /**
     * Equal when the other object is of exactly this class and all three collections are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianArtifactDistributionCoordinates that = (DebianArtifactDistributionCoordinates) o;
        // Relies on each collection's own equals: two Lists compare element by element in order,
        // and a List never equals a Set with the same elements.
        return Objects.equals(distributions, that.distributions) && Objects.equals(components, that.components)
                && Objects.equals(architectures, that.architectures);
    }

    @Override
    public int hashCode() {
        // Hashes the same three collections that equals compares, so the two stay consistent.
        return Objects.hash(distributions, components, architectures);
    }

    @Override
    public String toString() {
        // For example, "distributions: [stable], components: [main], architectures: [amd64]".
        return "distributions: " + distributions + ", components: " + components + ", architectures: "
                + architectures;
    }
}
