package org.jalrenor.xray.client.models.config;

/**
 * How often the repositories' policies are fetched, and the least time between two successful fetches.
 */
public interface XrayRepositoriesPoliciesConfig {

    long getUpdateIntervalSeconds();

    long getUpdateQuietPeriodSeconds();
}
