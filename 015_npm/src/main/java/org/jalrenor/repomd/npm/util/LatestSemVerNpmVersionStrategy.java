/*
 * Picks the "latest" npm version by semantic-version order and prefers stable releases. The list
 * form cleans version prefixes in place, removes entries that do not parse, and sorts the rest
 * highest-first. It then returns the first entry with no pre-release or build suffix. The pairwise
 * form compares the two version strings and ignores the timestamps.
 */
package org.jalrenor.repomd.npm.util;

import com.github.zafarkhaja.semver.Version;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatestSemVerNpmVersionStrategy implements LatestNpmVersionStrategy {

    private final static Logger log = LoggerFactory.getLogger(LatestSemVerNpmVersionStrategy.class);

    @Override
    @Nullable
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> npmMetadataList) {
        if (npmMetadataList.isEmpty()) return null;
        for (NpmMetadata npmMetadata : npmMetadataList) {
            // Rewrites each entry's version field on the caller's objects. For example, "v1.2.3"
            // becomes "1.2.3".
            npmMetadata.version = NpmUtils.cleanVersion(npmMetadata.version);
        }
        // Sorting also drops unparsable entries from the caller's list. If no valid version
        // remains, null is returned.
        sort(npmMetadataList);
        if (npmMetadataList.isEmpty()) return null;
        // Falls back to the highest version when every entry has a pre-release or build suffix.
        NpmMetadata latestNpmMetadata = npmMetadataList.get(0);
        for (NpmMetadata npmMetadata : npmMetadataList) {
            Version version = Version.valueOf(npmMetadata.version);
            // Example: sorted [1.2.0-beta, 1.1.0, 1.0.0] yields 1.1.0, because the beta is
            // skipped.
            if (StringUtils.isBlank(version.getPreReleaseVersion()) && StringUtils.isBlank(version.getBuildMetadata())){
                latestNpmMetadata = npmMetadata;
                break;
            }
        }
        return latestNpmMetadata;
    }

    @Override
    public boolean isLatestByStrategy(String currentLatest, String globalLatest, String currentLatestLastModified, String globalLatestLastModified) {
        // Throws if either string is not valid semver. Equal versions give false.
        return Version.valueOf(currentLatest).greaterThan(Version.valueOf(globalLatest));
    }

    private void sort(List<NpmMetadata> metadataList) {
        filterInvalidVersions(metadataList);
        // Filtering must come first because the comparator reparses every version and would throw
        // on invalid ones. The arguments are reversed to get descending order.
        metadataList.sort((NpmMetadata o1, NpmMetadata o2) -> Version.BUILD_AWARE_ORDER.compare(Version.valueOf(o2.version), Version.valueOf(o1.version)));
    }

    private void filterInvalidVersions(List<NpmMetadata> metadataList) {
        Iterator<NpmMetadata> iterator = metadataList.iterator();
        while (iterator.hasNext()) {
            NpmMetadata metadata = iterator.next();
            try {
                // Parsed only to validate. Any exception removes the entry from the caller's list.
                Version.valueOf(metadata.version);
            }
            catch (Exception e){
                iterator.remove();
                log.warn("version {} is not a valid semver 2 version, version will not be added", metadata.version, e);
            }
        }
    }
}
