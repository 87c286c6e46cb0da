package org.jalrenor.xray.client.models.config;

/**
 * Settings of the download status cache, and whether a failed lookup blocks the download.
 */
public interface XrayArtifactDownloadConfig {

    int getCacheExpirationTimeSecs();

    int getUnscannedArtifactsCacheExpirationTimeSecs();

    long getCacheMaxSize();

    boolean getBlockOnError();
}
