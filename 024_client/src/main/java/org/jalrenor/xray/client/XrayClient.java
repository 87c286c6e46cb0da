package org.jalrenor.xray.client;

import org.jalrenor.xray.client.audit.XrayNpmAuditHandler;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.events.XrayClientEventHandler;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandler;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.releasebundle.XrayReleaseBundleHandler;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandler;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;

/**
 * Groups the per-feature Xray handlers behind one client. Settings come from an XrayConfig, which
 * reloadConfig can replace while the client is running. resetAllCaches clears the cached state the
 * handlers keep, and close releases the client's resources.
 */
public interface XrayClient {

    /**
     * Get the event handler.
     *
     * @return The event handler.
     */
    XrayClientEventHandler events();

    /**
     * Get the release bundle handler.
     *
     * @return The release bundle handler.
     */
    XrayReleaseBundleHandler releaseBundles();

    /**
     * Get the metadata handler.
     *
     * @return The metadata handler.
     */
    XrayArtifactMetadataHandler artifactMetadata();

    /**
     * Get the npm audit handler.
     *
     * @return The npm audit handler.
     */
    XrayNpmAuditHandler npmAudit();

    /**
     * Get the supported types handler.
     *
     * @return The supported types handler.
     */
    XraySupportedTypesHandler supportedTypes();

    /**
     * Get the download status handler.
     * @return The download status handler.
     */
    XrayDownloadStatusHandler downloadStatus();

    /**
     * Get the heartbeat handler.
     * @return The heartbeat handler.
     */
    XrayHeartbeat heartbeat();

    /**
     * Get the repositories' policies handler.
     *
     * @return The repositories' policies handler.
     */
    XrayRepositoriesPoliciesHandler repositoriesPolicies();

    /**
     * Reset all the internal caches.
     */
    void resetAllCaches();

    /**
     * Reloading the configuration in runtime.
     */
    void reloadConfig(XrayConfig config);

    /**
     * Release the client's resources.
     */
    void close();
}
