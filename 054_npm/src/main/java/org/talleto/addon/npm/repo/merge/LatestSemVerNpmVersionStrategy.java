/*
 * Picks npm metadata by semantic version: the list is sorted highest version first using the
 * library's build-aware order, and the first release without pre-release or build metadata wins.
 * Version comparison for merging uses a strict greater-than on the two version strings.
 */
package org.talleto.addon.npm.repo.merge;

import com.github.zafarkhaja.semver.Version;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.npm.model.NpmMetadata;

/**
 * Merge JSON metadata depending on SemVer
 */
public class LatestSemVerNpmVersionStrategy implements LatestNpmVersionStrategy {
    @Override
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadata) {
        // If no entry is a plain release, the highest sorted entry is returned even when it is a
        // pre-release; an empty list makes get(0) throw.
        sort(metadata);
        NpmMetadata latestNpmMetadata = metadata.get(0);
        //Take the highest version without pre-release or build metadata
        for(NpmMetadata npmMetadata : metadata){
            if(StringUtils.startsWithIgnoreCase(npmMetadata.version, "v")) {
                // The leading v is removed from the metadata object itself, so callers see the
                // stripped version afterwards.
                npmMetadata.version = StringUtils.substring(npmMetadata.version, 1);
            }
            Version version = Version.valueOf(npmMetadata.version);
            // For example, sorted entries 2.0.0-beta and 1.5.0 yield 1.5.0, because 2.0.0-beta has
            // a pre-release part.
            if(StringUtils.isBlank(version.getPreReleaseVersion()) && StringUtils.isBlank(version.getBuildMetadata())){
                latestNpmMetadata = npmMetadata;
                break;
            }
        }

        return latestNpmMetadata;
    }

    @Override
    public boolean isLatestByStrategy(String currentLatest, String globalLatest, String currentLatestLastModified, String globalLatestLastModified) {
        if(Version.valueOf(currentLatest).greaterThan(Version.valueOf(globalLatest))){
            return true;
        }
        return false;
    }

    /**
     * Sort the NPM metadata list by version, highest first
     *
     * @param metadataList metadata list to sort
     */
    private void sort(List<NpmMetadata> metadataList) {
        Collections.sort(metadataList, (o1, o2) -> Version.BUILD_AWARE_ORDER.compare(parseVersion(o2.version), parseVersion(o1.version)));
    }

    private static Version parseVersion(String version) {
        // Strips a leading v or V only for parsing and leaves the stored version string unchanged.
        return Version.valueOf(StringUtils.startsWithIgnoreCase(version, "v") ? StringUtils.substring(version, 1) : version);
    }
}
