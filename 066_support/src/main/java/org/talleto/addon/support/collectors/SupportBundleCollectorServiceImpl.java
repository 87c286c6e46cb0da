/*
 * Spring service that serves each collection hook by handing it to a dedicated collector object,
 * one per kind of support data. Each override is a thin pass-through that returns the collector's
 * boolean unchanged. The logs and system info collectors are built during field initialization.
 * The other five are built in the constructor, three of them from injected services. After
 * construction the service holds no other state, and the collector references are not reassigned.
 */
package org.talleto.addon.support.collectors;

import java.io.File;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.StorageService;
import org.talleto.support.config.descriptor.ConfigDescriptorConfiguration;
import org.talleto.support.config.security.SecurityInfoConfiguration;
import org.talleto.support.config.storage.StorageSummaryConfiguration;
import org.talleto.support.core.collectors.config.ConfigDescriptorCollector;
import org.talleto.support.core.collectors.configfiles.ArtifactoryConfigFileCollector;
import org.talleto.support.core.collectors.logs.ArtifactoryLogsCollector;
import org.talleto.support.core.collectors.security.SecurityInfoCollector;
import org.talleto.support.core.collectors.storage.StorageSummaryCollector;
import org.talleto.support.core.collectors.system.ArtifactorySystemInfoCollector;
import org.jalrenor.support.common.config.ConfigFilesConfiguration;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.common.core.collectors.ConfigFilesCollector;
import org.jalrenor.support.common.core.collectors.LogsCollector;
import org.jalrenor.support.common.core.collectors.ThreadDumpCollector;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportBundleCollectorServiceImpl implements SupportBundleCollectorService {

    /**
     * Built at field initialization, which runs before the constructor body, and bound to the home
     * object that ArtifactoryHome.get() returns at that moment.
     */
    private LogsCollector logsCollector = new ArtifactoryLogsCollector(ArtifactoryHome.get());
    private SystemInfoCollector systemInfoCollector = new ArtifactorySystemInfoCollector();
    /**
     * Security, descriptor, config-file, storage and thread dump collectors stay null until the
     * constructor assigns them.
     */
    private SecurityInfoCollector securityInfoCollector;
    private ConfigDescriptorCollector configDescriptorCollector;
    private ConfigFilesCollector configFilesCollector;
    private StorageSummaryCollector storageSummaryCollector;
    private ThreadDumpCollector threadDumpCollector;

    /**
     * Spring calls this constructor with the three services, and each one is wrapped once in the
     * collector that needs it.
     */
    @Autowired
    public SupportBundleCollectorServiceImpl(CentralConfigService centralConfigService, SecurityService securityService,
            StorageService storageService) {
        this.securityInfoCollector = new SecurityInfoCollector(securityService);
        this.configDescriptorCollector = new ConfigDescriptorCollector(centralConfigService);
        // Like the logs collector, this collector is tied to the home object resolved when the
        // bean is created.
        this.configFilesCollector = new ArtifactoryConfigFileCollector(ArtifactoryHome.get());
        this.storageSummaryCollector = new StorageSummaryCollector(storageService);
        // Needs no injected service, unlike the three collectors above.
        this.threadDumpCollector = new ThreadDumpCollector();
    }

    @Override
    public boolean doCollectSystemLogs(File tmpDir, SystemLogsConfiguration configuration) {
        // Each collector's collect takes the configuration first and the directory second, the
        // reverse of the hook's parameter order.
        return logsCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectSystemInfo(File tmpDir, SystemInfoConfiguration configuration) {
        return systemInfoCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectSecurityConfig(File tmpDir, SecurityInfoConfiguration configuration) {
        return securityInfoCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectConfigDescriptor(File tmpDir, ConfigDescriptorConfiguration configuration) {
        return configDescriptorCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectConfigurationFiles(File tmpDir, ConfigFilesConfiguration configuration) {
        return configFilesCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectThreadDump(File tmpDir, ThreadDumpConfiguration configuration) {
        return threadDumpCollector.collect(configuration, tmpDir);
    }

    @Override
    public boolean doCollectStorageSummary(File tmpDir, StorageSummaryConfiguration configuration) {
        // The storage service injected at construction is the one the storage summary collector
        // holds.
        return storageSummaryCollector.collect(configuration, tmpDir);
    }
}
