package org.talleto.addon.npm.repo.merge;

import java.util.List;

import org.jalrenor.repomd.npm.model.NpmMetadata;

/**
 * Interface to merge npm metadata differently based on strategy chosen by the user.
 */
public interface LatestNpmVersionStrategy {
    /**
     * Check if the version is greater than the global latest based on the chosen strategy.
     */
    boolean isLatestByStrategy(String currentLatest,
                               String globalLatest, String currentLatestLastModified, String globalLatestLastModified);

    /**
     * Gets latest npm metadata based on certain strategy.
     */
    NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadata);
}
