/*
 * Collects the versions added to and removed from one gem, plus an optional checksum, and writes
 * them as text lines. Both sets sort their strings by Maven version order, so "1.10" comes after
 * "1.9". Equality and ordering use only the package name.
 */
package org.talleto.addon.gems.model;

import java.util.Comparator;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

@Data
@EqualsAndHashCode(of = "packageName")
public class VersionsAggregatedEntry implements Comparable<VersionsAggregatedEntry> {

    private final String packageName;
    private final TreeSet<String> versions = new TreeSet<>(Comparator.comparing(DefaultArtifactVersion::new));
    /**
     * Versions held here appear as "-version" lines in toString, after the versions that are
     * present.
     */
    private final TreeSet<String> versionsToRemove = new TreeSet<>(Comparator.comparing(DefaultArtifactVersion::new));

    @Nullable
    private String checksum;

    public VersionsAggregatedEntry(@Nonnull String packageName) {
        this.packageName = packageName;
    }

    public void addVersion(String version) {
        versions.add(version);
    }

    public void removeVersion(String version) {
        versions.remove(version);
    }

    public void addVersionToRemove(String version) {
        versionsToRemove.add(version);
    }
    public void removeVersionToRemove(String version) {
        versionsToRemove.remove(version);
    }

    @Override
    public int compareTo(@Nonnull VersionsAggregatedEntry o) {
        if (this == o) {
            return 0;
        }

        return packageName.compareTo(o.packageName);
    }

    /**
     * With package "rake", versions 1.0 and 1.2, version 0.9 to remove and checksum "abc", this
     * gives "rake 1.0,1.2 abc" then "rake -0.9 abc". A null checksum is written as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (!versions.isEmpty()) {
            sb.append(packageName)
                    .append(" ")
                    .append(String.join(",", versions))
                    .append(" ")
                    .append(checksum);
            sb.append("\n");
        }

        versionsToRemove.forEach(version -> sb.append(packageName).append(" -")
                .append(version)
                .append(" ")
                .append(checksum)
                .append("\n"));


        if (sb.length() > 0) {
            // Drops the final newline; an entry with no versions of either kind yields "".
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
}
