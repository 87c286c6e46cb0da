/*
 * Defines one collection hook per kind of support data: system logs, system info, security config,
 * config descriptor, configuration files, thread dump and storage summary. Each hook takes a
 * temporary directory and that kind's configuration, and reports success as a boolean. Every
 * default returns false without touching the directory, so an implementation only has to override
 * the hooks it supports.
 */
package org.talleto.addon.support.collectors;

import java.io.File;

import org.talleto.support.config.descriptor.ConfigDescriptorConfiguration;
import org.talleto.support.config.security.SecurityInfoConfiguration;
import org.talleto.support.config.storage.StorageSummaryConfiguration;
import org.jalrenor.support.common.config.ConfigFilesConfiguration;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;

/**
 * A caller should read false as "nothing collected", whether the hook failed or was never
 * overridden.
 */
public interface SupportBundleCollectorService {

    default boolean doCollectSystemLogs(File tmpDir, SystemLogsConfiguration configuration) {
        return false;
    }

    default boolean doCollectSystemInfo(File tmpDir, SystemInfoConfiguration configuration) {
        return false;
    }

    default boolean doCollectSecurityConfig(File tmpDir, SecurityInfoConfiguration configuration) {
        return false;
    }

    default boolean doCollectConfigDescriptor(File tmpDir, ConfigDescriptorConfiguration configuration) {
        return false;
    }

    default boolean doCollectConfigurationFiles(File tmpDir, ConfigFilesConfiguration configuration) {
        return false;
    }

    default boolean doCollectThreadDump(File tmpDir, ThreadDumpConfiguration configuration) {
        return false;
    }

    default boolean doCollectStorageSummary(File tmpDir, StorageSummaryConfiguration configuration) {
        return false;
    }
}
