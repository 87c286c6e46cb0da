package org.talleto.addon.xray;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Holds and provides access to Xray related information for artifacts
 */
@Getter
@AllArgsConstructor
class ArtifactXrayInfoImpl implements ArtifactXrayInfo {

    private final String indexStatus;
    /**
     * Boxed, so it can hold null; unbox only after a null check.
     */
    private final Long indexLastUpdated;
    private final boolean artifactProcessed;
    private final boolean blocked;
    private final String blockReason;
    private final String detailsUrl;
}
