/*
 * Holds settable values for the download status cache, read through the XrayArtifactDownloadConfig
 * getters. The setters store any value without checks, and Lombok's equals and hashCode compare
 * all four fields.
 */
package org.jalrenor.xray.client.models.config;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Download status cache settings, defaulting to a 5-minute expiry (1 minute for artifacts not yet scanned), a max
 * size of 10000, and downloads not blocked when Xray can't be asked.
 */
@ToString
@EqualsAndHashCode
public class MutableXrayArtifactDownloadConfig implements XrayArtifactDownloadConfig {

    /**
     * 300 seconds, which is five minutes.
     */
    private int cacheExpirationTimeSecs = 300;
    /**
     * 60 seconds, a shorter life for the statuses of artifacts not yet scanned.
     */
    private int unscannedArtifactsCacheExpirationTimeSecs = 60;
    private long cacheMaxSize = 10000;
    private boolean blockOnError = false;

    @Override
    public int getCacheExpirationTimeSecs() {
        return cacheExpirationTimeSecs;
    }

    @Override
    public int getUnscannedArtifactsCacheExpirationTimeSecs() {
        return unscannedArtifactsCacheExpirationTimeSecs;
    }

    @Override
    public long getCacheMaxSize() {
        return cacheMaxSize;
    }

    @Override
    public boolean getBlockOnError() {
        return blockOnError;
    }

    public void setCacheExpirationTimeSecs(int cacheExpirationTimeSecs) {
        this.cacheExpirationTimeSecs = cacheExpirationTimeSecs;
    }

    public void setUnscannedArtifactsCacheExpirationTimeSecs(int unscannedArtifactsCacheExpirationTimeSecs) {
        this.unscannedArtifactsCacheExpirationTimeSecs = unscannedArtifactsCacheExpirationTimeSecs;
    }

    public void setCacheMaxSize(long cacheMaxSize) {
        this.cacheMaxSize = cacheMaxSize;
    }

    public void setBlockOnError(boolean blockOnError) {
        this.blockOnError = blockOnError;
    }
}
