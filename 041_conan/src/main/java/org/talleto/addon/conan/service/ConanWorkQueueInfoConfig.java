/*
 * Registers three Spring work-queue definitions, for Conan metadata, package-index and
 * V2-migration work, each sized by its own configured worker count and all sharing one
 * conflicts-guard provider that defers to the HA addon.
 */
package org.talleto.addon.conan.service;

import javax.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueConflictsGuardProvider;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConanWorkQueueInfoConfig {

    /**
     * Each name becomes the queue name of its WorkQueueInfo below.
     */
    public static final String CONAN_METADATA_WQ_NAME = "Conan Metadata";
    public static final String CONAN_PACKAGES_INDEX_WQ_NAME = "Conan Packages Index";
    public static final String CONAN_V2_MIGRATION_WQ_NAME = "Conan V2 Migration";

    private final WorkQueueConflictsGuardProvider defaultConflictsGuardProvider;

    public ConanWorkQueueInfoConfig(@Nonnull AddonsManager addonsManager) {
        // The lambda ignores its queue argument and looks up the HA addon on every call, so the
        // guard is fetched by queue name when asked for, not when this config is built.
        this.defaultConflictsGuardProvider = (queueName, queue) ->
                addonsManager.addonByType(HaAddon.class).getConflictsGuard(queueName);
    }

    @Bean
    public WorkQueueInfo conanMetadataWorkQueueInfo() {
        // The worker count is read once, as an int, when Spring creates this bean.
        return new WorkQueueInfo(ConstantValues.conanMetadataCalculationWorkers.getInt(),
                CONAN_METADATA_WQ_NAME, defaultConflictsGuardProvider);
    }


    @Bean
    public WorkQueueInfo conanPackagesIndexWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.conanMetadataPackagesIndexWorkers.getInt(),
                CONAN_PACKAGES_INDEX_WQ_NAME, defaultConflictsGuardProvider);
    }

    @Bean
    public WorkQueueInfo conanV2MigrationWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.conanV2MigrationJobQueueWorkers.getInt(),
                CONAN_V2_MIGRATION_WQ_NAME, defaultConflictsGuardProvider);
    }
}
