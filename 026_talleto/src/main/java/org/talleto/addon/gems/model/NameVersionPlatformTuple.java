/*
 * Immutable name, version and platform triple. Ordering is handed to NvpComparator.instance, while
 * equals and hashCode compare all three fields with null-safe checks.
 */
package org.talleto.addon.gems.model;

import java.util.Objects;

import org.talleto.addon.gems.index.merge.NvpComparator;

/**
 * A gem's name, version and platform, ordered as {@link NvpComparator} orders them.
 */
public class NameVersionPlatformTuple implements Comparable<NameVersionPlatformTuple> {

    public final String name;
    public final String version;
    public final String platform;

    public NameVersionPlatformTuple(String name, String version, String platform) {
        this.name = name;
        this.version = version;
        this.platform = platform;
    }

    @Override
    public int compareTo(NameVersionPlatformTuple o) {
        return NvpComparator.instance.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameVersionPlatformTuple)) {
            return false;
        }
        NameVersionPlatformTuple that = (NameVersionPlatformTuple) o;
        return Objects.equals(name, that.name) && Objects.equals(version, that.version)
                && Objects.equals(platform, that.platform);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, platform);
    }

    @Override
    public String toString() {
        // Joins the three fields with commas, for example "rake,13.0.6,ruby"; a null field prints
        // as "null".
        return name + "," + version + "," + platform;
    }
}
