/*
 * Holds one collect configuration per kind of bundle content and converts to and from the REST
 * bundle parameters. The parameters carry grouped flags, so the mapping loses detail.
 * "configuration" switches on three parts and "system" two, and toNewModel sets each flag if any
 * part of its group is enabled. For example, a bundle with only the descriptor enabled turns back
 * into configuration=true, and converting that again enables all three parts.
 */
package org.talleto.support.config.bundle;

import org.talleto.support.config.descriptor.ConfigDescriptorConfiguration;
import org.talleto.support.config.security.SecurityInfoConfiguration;
import org.talleto.support.config.storage.StorageSummaryConfiguration;
import org.jalrenor.support.common.config.ConfigFilesConfiguration;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.rest.model.SupportBundleParameters;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a bundle collects, one configuration per kind of content.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BundleConfiguration {
    /**
     * Any of these may be null after the no-argument constructor; enabled() treats a null part as
     * off.
     */
    private SystemLogsConfiguration systemLogsConfiguration;
    private SystemInfoConfiguration systemInfoConfiguration;
    private SecurityInfoConfiguration securityInfoConfiguration;
    private ConfigDescriptorConfiguration configDescriptorConfiguration;
    private ConfigFilesConfiguration configFilesConfiguration;
    private ThreadDumpConfiguration threadDumpConfiguration;
    private StorageSummaryConfiguration storageSummaryConfiguration;

    /**
     * From the bundle parameters: "configuration" stands for the descriptor, the config files and the security
     * info, "system" for the system info and the storage summary, a thread dump count above 0 for thread dumps.
     */
    public BundleConfiguration(SupportBundleParameters parameters) {
        // The parameters must not be null. A missing logs section gives disabled logs with null
        // dates.
        SupportBundleParameters.Logs logs = parameters.getLogs();
        systemLogsConfiguration = new SystemLogsConfiguration(logs != null && logs.isInclude(),
                logs == null ? null : logs.getStartDate(), logs == null ? null : logs.getEndDate());
        systemInfoConfiguration = new SystemInfoConfiguration(parameters.isSystem());
        storageSummaryConfiguration = new StorageSummaryConfiguration(parameters.isSystem());
        configDescriptorConfiguration = new ConfigDescriptorConfiguration(parameters.isConfiguration());
        configFilesConfiguration = new ConfigFilesConfiguration(parameters.isConfiguration());
        securityInfoConfiguration = new SecurityInfoConfiguration(parameters.isConfiguration());
        SupportBundleParameters.ThreadDump threadDump = parameters.getThreadDump();
        // A missing thread-dump section gives count 0 and interval 0. Count 3 with interval 1000
        // gives an enabled configuration with 3 and 1000; a count of 0 or below disables thread
        // dumps whatever the interval.
        int count = threadDump == null ? 0 : threadDump.getCount();
        threadDumpConfiguration = new ThreadDumpConfiguration(count > 0, count,
                threadDump == null ? 0 : threadDump.getInterval());
    }

    /**
     * The bundle parameters this configuration stands for.
     */
    public SupportBundleParameters toNewModel() {
        // The output always has a logs section, even when logs are disabled. Disabled thread dumps
        // come out as an empty ThreadDump, not null.
        return SupportBundleParameters.builder()
                .logs(new SupportBundleParameters.Logs(enabled(systemLogsConfiguration),
                        systemLogsConfiguration == null ? null : systemLogsConfiguration.getStartDate(),
                        systemLogsConfiguration == null ? null : systemLogsConfiguration.getEndDate()))
                .configuration(enabled(configDescriptorConfiguration) || enabled(configFilesConfiguration)
                        || enabled(securityInfoConfiguration))
                .system(enabled(systemInfoConfiguration) || enabled(storageSummaryConfiguration))
                .threadDump(enabled(threadDumpConfiguration)
                        ? new SupportBundleParameters.ThreadDump(threadDumpConfiguration.getCount(),
                        threadDumpConfiguration.getInterval())
                        : new SupportBundleParameters.ThreadDump())
                .build();
    }

    private static boolean enabled(org.jalrenor.support.common.config.CollectConfiguration configuration) {
        // A null part counts as disabled, so the conversion never dereferences a missing part.
        return configuration != null && configuration.isEnabled();
    }
}
