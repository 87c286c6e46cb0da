/*
 * Timing settings for repository policy updates, changeable through setters after creation, for
 * example by XrayConfig.Builder. Defaults are a 20 second update interval and a 5 second quiet
 * period. Equality and toString compare and print both values.
 */
package org.jalrenor.xray.client.models.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class MutableXrayRepositoriesPoliciesConfig implements XrayRepositoriesPoliciesConfig {

    @Getter
    private long updateIntervalSeconds = 20;

    @Getter
    private long updateQuietPeriodSeconds = 5;

    @Override
    public long getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    @Override
    public long getUpdateQuietPeriodSeconds() {
        return updateQuietPeriodSeconds;
    }

    public void setUpdateIntervalSeconds(final long updateIntervalSeconds) {
        this.updateIntervalSeconds = updateIntervalSeconds;
    }

    public void setUpdateQuietPeriodSeconds(final long updateQuietPeriodSeconds) {
        this.updateQuietPeriodSeconds = updateQuietPeriodSeconds;
    }
}
