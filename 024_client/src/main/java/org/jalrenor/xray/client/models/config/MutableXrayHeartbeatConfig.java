/*
 * Holds the heartbeat delay in seconds, which the setter takes without checks; Lombok's equals and
 * hashCode compare that one value.
 */
package org.jalrenor.xray.client.models.config;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Defaults to a heartbeat every 60 seconds.
 */
@ToString
@EqualsAndHashCode
public class MutableXrayHeartbeatConfig implements XrayHeartbeatConfig {

    private long delaySeconds = 60;

    @Override
    public long getDelaySeconds() {
        return delaySeconds;
    }

    public void setDelaySeconds(long delaySeconds) {
        this.delaySeconds = delaySeconds;
    }
}
