package org.jalrenor.xray.client.models.config;

/**
 * How often the heartbeat asks Xray for its version.
 */
public interface XrayHeartbeatConfig {

    long getDelaySeconds();
}
