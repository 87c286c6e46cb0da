/*
 * Builds the Xray client facade from one XrayConfig. A single token provider is shared by two
 * XrayHttpClientImpl instances, created with the flag false and true. Each feature handler gets
 * the false-flagged client, and the event handler also gets the true-flagged one. The heartbeat is
 * central to this wiring: it is built from the supported-types handler and then given to the
 * policies, events, download-status, metadata and npm-audit handlers. The accessors return these
 * same instances for the object's lifetime. reloadConfig pushes config sections into the
 * components that keep them, and close stops background parts before closing the HTTP and token
 * clients.
 */
package org.jalrenor.xray.client;

import org.jalrenor.xray.client.audit.XrayNpmAuditHandler;
import org.jalrenor.xray.client.audit.XrayNpmAuditHandlerImpl;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandlerImpl;
import org.jalrenor.xray.client.events.XrayClientEventHandler;
import org.jalrenor.xray.client.events.XrayClientEventHandlerImpl;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeatImpl;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpClientImpl;
import org.jalrenor.xray.client.http.auth.XrayTokenClient;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandler;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandlerImpl;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.releasebundle.XrayReleaseBundleHandler;
import org.jalrenor.xray.client.releasebundle.XrayReleaseBundleHandlerImpl;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandler;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandlerImpl;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.support.XraySupportedTypesHandlerImpl;

public class XrayClientImpl implements XrayClient {

    private XrayHttpClient apiClient;
    private XrayHttpClient buildClient;
    private XrayTokenProvider tokenClient;
    private XrayArtifactMetadataHandler xrayArtifactMetadataHandler;
    private XrayNpmAuditHandler xrayNpmAuditHandler;
    private XrayClientEventHandler eventHandler;
    private XrayReleaseBundleHandler releaseBundleHandler;
    private XrayDownloadStatusHandler downloadStatusHandler;
    private XraySupportedTypesHandler supportedTypesHandler;
    private XrayRepositoriesPoliciesHandler repositoriesPoliciesHandler;
    private XrayHeartbeat heartbeat;

    /**
     * Uses an XrayTokenClient built from the same config as the token provider; the other
     * constructor lets a caller inject its own provider.
     */
    public XrayClientImpl(XrayConfig config) {
        this(config, new XrayTokenClient(config));
    }

    /**
     * Order matters because each component is constructed after the ones it receives.
     * supportedTypesHandler comes before heartbeat, heartbeat before every handler that takes it,
     * and downloadStatusHandler before the metadata handler. Reordering these lines would pass
     * still-null fields into constructors.
     */
    public XrayClientImpl(XrayConfig config, XrayTokenProvider tokenProvider) {
        tokenClient = tokenProvider;
        apiClient = new XrayHttpClientImpl(config, tokenClient, false);
        // Shares tokenClient with apiClient, so both HTTP clients draw tokens from the same
        // provider.
        buildClient = new XrayHttpClientImpl( config, tokenClient, true);
        supportedTypesHandler = new XraySupportedTypesHandlerImpl(apiClient, config.getSupportedTypesConfig());
        heartbeat = new XrayHeartbeatImpl(apiClient, supportedTypesHandler, config.getXrayHeartbeatConfig());
        repositoriesPoliciesHandler = new XrayRepositoriesPoliciesHandlerImpl(apiClient, heartbeat, config.getRepositoriesPoliciesConfig(), config.getArtifactoryId());
        eventHandler = new XrayClientEventHandlerImpl(apiClient, buildClient, heartbeat);
        releaseBundleHandler = new XrayReleaseBundleHandlerImpl(apiClient, config.getReleaseBundleConfig());
        downloadStatusHandler = new XrayDownloadStatusHandlerImpl(apiClient, supportedTypesHandler, heartbeat, config.getArtifactDownloadConfig());
        xrayArtifactMetadataHandler = new XrayArtifactMetadataHandlerImpl(apiClient, downloadStatusHandler, heartbeat);
        xrayNpmAuditHandler = new XrayNpmAuditHandlerImpl(apiClient, heartbeat);
    }

    @Override
    public XrayClientEventHandler events() {
        return eventHandler;
    }

    @Override
    public XrayReleaseBundleHandler releaseBundles() {
        return releaseBundleHandler;
    }

    @Override
    public XrayArtifactMetadataHandler artifactMetadata() {
        return xrayArtifactMetadataHandler;
    }

    @Override
    public XrayNpmAuditHandler npmAudit() {
        return xrayNpmAuditHandler;
    }

    @Override
    public XraySupportedTypesHandler supportedTypes() {
        return supportedTypesHandler;
    }

    @Override
    public XrayDownloadStatusHandler downloadStatus() {
        return downloadStatusHandler;
    }

    @Override
    public XrayHeartbeat heartbeat() {
        return heartbeat;
    }

    @Override
    public XrayRepositoriesPoliciesHandler repositoriesPolicies() {
        return repositoriesPoliciesHandler;
    }

    /**
     * Called when Xray configuration changes
     * @param config - the new Xray config
     */
    @Override
    public void reloadConfig(XrayConfig config) {
        // Only these five components receive the new config; the HTTP clients and the
        // release-bundle, event, metadata and npm-audit handlers are not passed it here.
        tokenClient.reloadConfig(config);
        downloadStatusHandler.reloadConfig(config.getArtifactDownloadConfig());
        heartbeat.reloadConfig(config.getXrayHeartbeatConfig());
        supportedTypesHandler.reloadConfig(config.getSupportedTypesConfig());
        // The policies handler receives both its own section and the whole config.
        repositoriesPoliciesHandler.reloadConfig(config.getRepositoriesPoliciesConfig(), config);
    }

    @Override
    public void resetAllCaches() {
        downloadStatusHandler.reset();
        // The supported-types cache is reset using the heartbeat's liveness as read at this
        // moment.
        supportedTypesHandler.reset(heartbeat.isAlive());
        repositoriesPoliciesHandler.reset();
    }

    @Override
    public void close() {
        // Background components are stopped before the clients they call through are closed.
        heartbeat.stop();
        repositoriesPoliciesHandler.stop();
        if (apiClient != null) { apiClient.close(); }
        if (buildClient != null) { buildClient.close(); }
        if (tokenClient != null) { tokenClient.close(); }
    }
}
