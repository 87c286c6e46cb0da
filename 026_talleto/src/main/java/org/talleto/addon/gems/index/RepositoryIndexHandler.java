package org.talleto.addon.gems.index;

import java.util.Set;

import org.talleto.addon.gems.model.GemIncrementalArtifactInfo;

/**
 * Common behavior for all index handlers, regardless of repository type
 *
 */
public interface RepositoryIndexHandler {

    /**
     * Incrementally update the index for this repository
     *
     * @param repoKey The repository key
     */
    void updateIndex(String repoKey);

    /**
     * Recalculates the entire index for this repository
     *
     * @param repoKey The repository key
     */
    void recalculateIndex(String repoKey);

    /**
     * Incrementally update the compact index for this repository
     *
     * @param repoKey The repository key
     */
    default void updateCompactIndex(String repoKey, Set<GemIncrementalArtifactInfo> events) {

    }

    /**
     * Recalculates the entire compact index for this repository
     *
     * @param repoKey The repository key
     */
    default void recalculateCompactIndex(String repoKey) {

    }

}
