/*
 * Value object naming one Packages index by its distribution, component and architecture. Equality
 * and hash code cover all three fields and tolerate nulls through Objects, so equal contexts
 * collapse to one entry in a set.
 */
package org.jalrenor.repomd.debian.packages;

import java.util.Objects;

/**
 * One Packages index: its distribution, component and architecture.
 */
public class DebianPackagesContext {

    private final String distribution;
    private final String component;
    private final String architecture;

    public DebianPackagesContext(String distribution, String component, String architecture) {
        this.distribution = distribution;
        this.component = component;
        this.architecture = architecture;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianPackagesContext that = (DebianPackagesContext) o;
        return Objects.equals(distribution, that.distribution) && Objects.equals(component, that.component)
                && Objects.equals(architecture, that.architecture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(distribution, component, architecture);
    }

    @Override
    public String toString() {
        // Renders the index's folder under dists; e.g. focal, main, amd64 gives
        // focal/main/binary-amd64, and a null field prints as "null".
        return distribution + "/" + component + "/binary-" + architecture;
    }
}
