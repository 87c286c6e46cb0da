/*
 * Contract shared by the publish-date and semver strategies for choosing which npm version counts
 * as latest.
 */
package org.jalrenor.repomd.npm.util;

import java.util.List;

import javax.annotation.Nullable;

import org.jalrenor.repomd.npm.model.NpmMetadata;

public interface LatestNpmVersionStrategy {

    /**
     * Implementations use either the two version strings or the two timestamp strings, not both.
     */
    boolean isLatestByStrategy(String currentLatest, String globalLatest, String currentLatestLastModified, String globalLatestLastModified);

    /**
     * Null is allowed when no candidate remains, for example on an empty list.
     */
    @Nullable
    NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadata);
}
