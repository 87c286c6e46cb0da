/*
 * Groups every version of one gem in a TreeSet ordered by GemArtifactInfo.compareTo, so versions
 * run from name and then lowest Maven version upward. Equality and ordering of packages rest on
 * the package name alone. toString writes a "---" header line followed by one line per version, in
 * the line format GemArtifactInfo parses.
 */
package org.talleto.addon.gems.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talleto.util.CollectionUtils;

@Data
@EqualsAndHashCode(of = "packageName")
public class GemPackageInfo implements Comparable<GemPackageInfo> {

    private final String packageName;
    private final TreeSet<GemArtifactInfo> versions;

    /**
     * Joins version strings in the set's order with commas; for versions 1.0 and 1.2 this gives
     * "1.0,1.2", and an empty set gives "".
     */
    public String getVersionsNames() {

        if (CollectionUtils.isNullOrEmpty(versions)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        versions.forEach(gemArtifactInfo -> sb.append(gemArtifactInfo.getVersion()).append(","));
        // Strips the trailing comma; it is reached only when at least one version was appended.
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    public Set<String> getVersionsNamesSet() {

        if (CollectionUtils.isNullOrEmpty(versions)) {
            return new HashSet<>();
        }

        return versions.stream()
                .map(GemArtifactInfo::getVersion)
                .collect(Collectors.toSet());
    }

    public void addVersion(GemArtifactInfo artifactInfo) {
        // TreeSet.add keeps an existing element that compares equal, so removing it first makes
        // the new object's checksum and dependencies replace the old ones.
        versions.remove(artifactInfo);
        versions.add(artifactInfo);
    }

    /**
     * Unlike addVersion, this keeps the stored entry when a matching version is already present.
     */
    public void addVersionIfNotExists(GemArtifactInfo artifactInfo) {
        versions.add(artifactInfo);
    }

    public void deleteVersion(GemArtifactInfo artifactInfo) {
        versions.remove(artifactInfo);
    }

    @Override
    public int compareTo(@Nonnull GemPackageInfo o) {
        if (this == o) {
            return 0;
        }

        return packageName.compareTo(o.packageName);
    }

    @Override
    public String toString() {
        return "---\n" + versions.stream().map(Objects::toString).collect(Collectors.joining("\n")) + "\n";
    }

}
