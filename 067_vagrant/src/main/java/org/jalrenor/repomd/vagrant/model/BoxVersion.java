/*
 * Holds one version string and its providers in insertion order; Box creates one per version
 * number and callers append providers with addProvider.
 */
package org.jalrenor.repomd.vagrant.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of a box with its providers.
 */
public class BoxVersion {

    private final String version;
    private final List<BoxProvider> providers = new ArrayList<>();

    public BoxVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the live list, so a caller's changes alter this version.
     */
    public List<BoxProvider> getProviders() {
        return providers;
    }

    public void addProvider(BoxProvider provider) {
        providers.add(provider);
    }
}
