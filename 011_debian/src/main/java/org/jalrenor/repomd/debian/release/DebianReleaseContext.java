package org.jalrenor.repomd.debian.release;

import java.util.Set;

/**
 * A Release file to write: its distribution, and the components and architecture folders ("binary-amd64") whose
 * Packages indexes it lists.
 */
public class DebianReleaseContext {

    private final String distribution;
    private final Set<String> components;
    private final Set<String> architectures;

    public DebianReleaseContext(String distribution, Set<String> components, Set<String> architectures) {
        this.distribution = distribution;
        this.components = components;
        this.architectures = architectures;
    }

    public String getDistribution() {
        return distribution;
    }

    public Set<String> getComponents() {
        return components;
    }

    public Set<String> getArchitectures() {
        return architectures;
    }
}
