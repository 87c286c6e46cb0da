/*
 * Chooses, once at construction, which latest-version rule the npm merge uses, and returns that
 * same instance on every get call.
 */
package org.talleto.addon.npm.repo.merge;

import org.jalrenor.repomd.npm.util.LatestNpmPublishedDateStrategy;
import org.jalrenor.repomd.npm.util.LatestNpmVersionStrategy;
import org.jalrenor.repomd.npm.util.LatestSemVerNpmVersionStrategy;

public class LatestVersionStrategyProvider {
    private final LatestNpmVersionStrategy latestNpmVersionStrategy;

    /**
     * True selects comparison by publish date; false selects semantic-version comparison.
     */
    public LatestVersionStrategyProvider(boolean latestByDateStrategy) {
        this.latestNpmVersionStrategy = latestByDateStrategy
                ? new LatestNpmPublishedDateStrategy()
                : new LatestSemVerNpmVersionStrategy();
    }

    public LatestNpmVersionStrategy get() {
        return latestNpmVersionStrategy;
    }
}
