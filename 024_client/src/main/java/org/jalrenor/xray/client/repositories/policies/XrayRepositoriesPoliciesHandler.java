/*
 * Manages cached per-repository policy settings: start and stop bracket its lifetime,
 * updateRepositoriesPoliciesCache refreshes the cache, and reloadConfig supplies new
 * configuration.
 */
package org.jalrenor.xray.client.repositories.policies;

import javax.annotation.Nullable;

import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.config.XrayRepositoriesPoliciesConfig;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;

public interface XrayRepositoriesPoliciesHandler {
    void start();

    void stop();

    boolean isPoliciesModeDisabled();

    void updateRepositoriesPoliciesCache();

    /**
     * May return null, so callers must check the result before they use it.
     */
    @Nullable
    XrayRepoPolicySettings getRepositoryPolicySettings(String repoKey);

    void reset();

    void reloadConfig(XrayRepositoriesPoliciesConfig repositoriesPoliciesConfig, XrayConfig xrayConfig);
}
