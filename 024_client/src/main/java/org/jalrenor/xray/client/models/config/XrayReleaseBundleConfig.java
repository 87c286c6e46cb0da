package org.jalrenor.xray.client.models.config;

/**
 * Settings of the release bundle status cache.
 */
public interface XrayReleaseBundleConfig {

    int getCacheExpirationTimeSecs();

    long getCacheMaxSize();
}
