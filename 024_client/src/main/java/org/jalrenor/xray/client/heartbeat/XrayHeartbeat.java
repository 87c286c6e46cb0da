package org.jalrenor.xray.client.heartbeat;

import org.jalrenor.xray.client.models.config.XrayHeartbeatConfig;

/**
 * Pings Xray between start and stop and reports liveness, version validity and the offline reason.
 * canExecute requires both a valid version and a live server.
 */
public interface XrayHeartbeat {

    /**
     * Start pinging Xray.
     */
    void start();

    /**
     * Stop pinging Xray.
     */
    void stop();

    /**
     * Takes new heartbeat settings at runtime; getConfig is the matching read side.
     */
    void reloadConfig(XrayHeartbeatConfig newConfig);

    /**
     * Get Xray version.
     *
     * @return The Xray version.
     */
    String getXrayVersion();

    /**
     * Returns true if Xray version is above the minimum.
     *
     * @return True if Xray version is above the minimum.
     */
    boolean isVersionValid();

    /**
     * Returns true if Xray server is up.
     *
     * @return True if Xray server is up.
     */
    boolean isAlive();

    /**
     * Returns the reason why Xray is offline (if at all).
     *
     * @return Reason to why Xray is offline.
     */
    String getOfflineReason();

    /**
     * Xray version is valid, and Xray server is up.
     *
     * @return True if Xray is valid and up.
     */
    boolean canExecute();

    /**
     * @return Xray heartbeat config
     */
    XrayHeartbeatConfig getConfig();
}
