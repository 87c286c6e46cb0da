/*
 * Holds the URL, credentials, timeouts, connection limit, proxy and per-feature settings for the
 * Xray client, created only through the nested Builder because the constructor is private. The
 * Builder makes one XrayConfig up front, and each setter writes straight into it or into one of
 * its five sub-configs, which are created eagerly with their own defaults. build() returns that
 * same instance, so the builder and the config share state. The sub-config getters return the live
 * objects, so callers can still change those settings after building.
 */
package org.jalrenor.xray.client.models.config;

import lombok.AccessLevel;
import lombok.Getter;
import org.jalrenor.client.http.model.ProxyConfig;

@Getter
public class XrayConfig {

    private String url;
    private String userName;
    private String password;
    /**
     * Boolean.FALSE is unboxed here, so the default is plain false.
     */
    private boolean performTokenExpiryValidation = Boolean.FALSE;
    /**
     * Timeouts are in milliseconds: 3000 means three seconds to connect.
     */
    private int connectionTimeout = 3000;
    private int buildsSocketTimeout = 10 * 60 * 1000; // 10 minutes
    /**
     * General socket timeout of 15000 ms, or 15 seconds, kept separate from the 600000 ms
     * buildsSocketTimeout above.
     */
    private int socketTimeout = 15000;
    private int maxConnections = 50;
    private ProxyConfig proxyConfig;
    private String artifactoryId;

    /**
     * Each sub-config is created with its defaults when XrayConfig is built, so its getter returns
     * a non-null object even if the builder never sets it.
     */
    private MutableXrayArtifactDownloadConfig artifactDownloadConfig = new MutableXrayArtifactDownloadConfig();
    private MutableXrayReleaseBundleConfig releaseBundleConfig = new MutableXrayReleaseBundleConfig();
    private MutableXraySupportedTypesConfig supportedTypesConfig = new MutableXraySupportedTypesConfig();
    // exposed through getXrayHeartbeatConfig()
    @Getter(AccessLevel.NONE)
    private MutableXrayHeartbeatConfig heartbeatConfig = new MutableXrayHeartbeatConfig();
    private MutableXrayRepositoriesPoliciesConfig repositoriesPoliciesConfig = new MutableXrayRepositoriesPoliciesConfig();

    /**
     * Private, so instances come only from Builder.
     */
    private XrayConfig() {
    }

    public MutableXrayArtifactDownloadConfig getArtifactDownloadConfig() {
        return artifactDownloadConfig;
    }

    public MutableXraySupportedTypesConfig getSupportedTypesConfig() {
        return supportedTypesConfig;
    }

    public MutableXrayReleaseBundleConfig getReleaseBundleConfig() {
        return releaseBundleConfig;
    }

    public MutableXrayRepositoriesPoliciesConfig getRepositoriesPoliciesConfig() {
        return repositoriesPoliciesConfig;
    }

    /**
     * Returns the live heartbeat sub-config, so a change made through it is seen by every holder
     * of this XrayConfig.
     */
    public MutableXrayHeartbeatConfig getXrayHeartbeatConfig() {
        return heartbeatConfig;
    }

    public static class Builder {

        /**
         * One instance created with the builder; every setter below changes it in place instead of
         * gathering values for later.
         */
        XrayConfig config = new XrayConfig();

        public Builder() {
        }

        public Builder url(String url) {
            config.url = url;
            return this;
        }

        public Builder username(String userName) {
            config.userName = userName;
            return this;
        }

        public Builder password(String password) {
            config.password = password;
            return this;
        }

        public Builder performTokenExpiryValidation(boolean performTokenExpiryValidation) {
            config.performTokenExpiryValidation = performTokenExpiryValidation;
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            config.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder buildsSocketTimeout(int buildsSocketTimeout) {
            config.buildsSocketTimeout = buildsSocketTimeout;
            return this;
        }

        public Builder socketTimeout(int normalSocketTimeout) {
            config.socketTimeout = normalSocketTimeout;
            return this;
        }

        public Builder maxConnections(int maxConnections) {
            config.maxConnections = maxConnections;
            return this;
        }

        /**
         * Despite the generic name, this sets the artifact download cache expiry; the release
         * bundle expiry is set by releaseBundleCacheExpirationTimeSecs.
         */
        public Builder cacheExpirationTimeSecs(int cacheExpirationTimeSecs) {
            config.artifactDownloadConfig.setCacheExpirationTimeSecs(cacheExpirationTimeSecs);
            return this;
        }

        public Builder releaseBundleCacheExpirationTimeSecs(int cacheExpirationTimeSecs) {
            config.releaseBundleConfig.setCacheExpirationTimeSecs(cacheExpirationTimeSecs);
            return this;
        }

        public Builder unscannedArtifactsCacheExpirationTimeSecs(int unscannedArtifactsCacheExpirationTimeSecs) {
            config.artifactDownloadConfig.setUnscannedArtifactsCacheExpirationTimeSecs(unscannedArtifactsCacheExpirationTimeSecs);
            return this;
        }

        /**
         * Like cacheExpirationTimeSecs, this sets the artifact download cache; the release bundle
         * limit is set by realeaseBundleCacheMaxSize.
         */
        public Builder cacheMaxSize(long cacheMaxSize) {
            config.artifactDownloadConfig.setCacheMaxSize(cacheMaxSize);
            return this;
        }

        public Builder realeaseBundleCacheMaxSize(long cacheMaxSize) {
            config.releaseBundleConfig.setCacheMaxSize(cacheMaxSize);
            return this;
        }

        public Builder blockOnError(boolean blockOnError) {
            config.artifactDownloadConfig.setBlockOnError(blockOnError);
            return this;
        }

        /**
         * The folder is stored on the supported types sub-config.
         */
        public Builder cacheFolder(String cacheFolder) {
            config.supportedTypesConfig.setCacheFolder(cacheFolder);
            return this;
        }

        public Builder heartbeatDelaySeconds(long delaySeconds) {
            config.heartbeatConfig.setDelaySeconds(delaySeconds);
            return this;
        }

        public Builder repositoriesPoliciesUpdateIntervalSeconds(long intervalSeconds) {
            config.repositoriesPoliciesConfig.setUpdateIntervalSeconds(intervalSeconds);
            return this;
        }

        public Builder repositoriesPoliciesUpdateQuietPeriodSeconds(long quietPeriodSeconds) {
            config.repositoriesPoliciesConfig.setUpdateQuietPeriodSeconds(quietPeriodSeconds);
            return this;
        }

        /**
         * Set proxy configuration.
         */
        public Builder proxy(ProxyConfig proxy) {
            // Stored as given, so passing null leaves proxyConfig null.
            this.config.proxyConfig = proxy;
            return this;
        }

        public Builder artifactoryId(String artifactoryId) {
            config.artifactoryId = artifactoryId;
            return this;
        }

        /**
         * Same as calling build(false).
         */
        public XrayConfig build() {
            return build(false);
        }

        /**
         * Build a config object.
         *
         * @param shouldValidate Currently ignored.
         * @return A config object.
         */
        public XrayConfig build(boolean shouldValidate) {
            // Returns the builder's own instance without copying it, so two build() calls give the
            // same object, and setters called afterwards still change it.
            return config;
        }
    }
}
