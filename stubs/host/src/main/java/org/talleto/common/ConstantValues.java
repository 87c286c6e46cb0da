// Stand-in for the server core: the system settings the code reads by name, with their defaults.
package org.talleto.common;

public enum ConstantValues {
    artifactoryLicenseDir("licenseDir", null),
    aolPluginSupport("aol.plugin.support", "false"),
    replicationSupportPushCaseDifference("replication.supportPushCaseDifference", "false"),
    searchUserQueryLimit("search.userQueryLimit", "1000"),
    binaryProviderArtifactsExistenceCacheSize("binary.provider.artifacts.existence.cache.size", "10000"),
    binaryProviderArtifactsExistenceCacheExpirySeconds("binary.provider.artifacts.existence.cache.expirySeconds", "3600"),
    s3existsCheckAfterAddingStream("binary.provider.s3.existsCheckAfterAddingStream", "false"),
    skipAutoBucketCreation("binary.provider.skipAutoBucketCreation", "false"),
    gemsAfterRepoInitHack("gems.gemsAfterRepoInitHack", "false"),
    gemsCompactEtagCacheEvictionTime("gems.compact.etag.cache.evictionTimeMinutes", "60"),
    gemsCompactEtagCacheSize("gems.compact.etag.cache.size", "100"),
    gemsCompactEtagStashSize("gems.compact.etag.stash.size", "10"),
    gemsCompactIndexEnabled("gems.compact.index.enabled", "true"),
    gemsCompactPackagesCacheEvictionTime("gems.compact.packages.cache.evictionTimeMinutes", "60"),
    gemsCompactPackagesCacheSize("gems.compact.packages.cache.size", "10000"),
    gemsIndexTaskQueueLimit("gems.index.task.queueLimit", "10000"),
    gemsLocalIndexTaskIntervalSecs("gems.localIndexTaskIntervalSecs", "30"),
    gemsNumberOfSplitIterations("gems.dependencies.split.iterations", "2"),
    gemsRemoteAllowCacheDependencies("gems.remote.allowCacheDependencies", "true"),
    gemsVirtualIndexTaskIntervalSecs("gems.virtualIndexTaskIntervalSecs", "300"),
    jrubyRuntimeLocalContextMode("jruby.runtime.localContextMode", "SINGLETHREAD"),
    debianDefaultArchitectures("debian.default.architectures", "i386,amd64"),
    debianDistributionPath("debian.distribution.path", "dists"),
    debianMetadataAutoCalculationDisabled("debian.metadata.calculation.disabled", "false"),
    debianMetadataQueue("debian.metadata.queue", "memory"),
    debianMetadataValidation("debian.metadata.validation", "true"),
    debianMetadataMd5InPackages("debian.metadata.md5InPackages", "true"),
    debianPackagesByHashHistoryCyclesToKeep("debian.packages.byHash.historyCyclesToKeep", "3"),
    debianReleaseExtendedLabel("debian.release.extendedLabel", "false"),
    debianRemoteETagSupport("debian.remote.etagSupport", "true"),
    debianUseAcquireByHash("debian.use.acquireByHash", "false"),
    workQueueSyncExecutionTimeoutMillis("workQueue.syncExecutionTimeoutMillis", "120000"),
    aolDedicatedServer("aol.dedicatedServer", "false"),
    disablePermissionCheckOnNuGetSearch("nuget.search.disablePermissionCheck", "false"),
    inMemoryNuGetRemoteCaches("nuget.inMemoryRemoteCaches", "true"),
    conanMetadataCalculationWorkers("conan.metadata.calculation.workers", "4"),
    conanMetadataPackagesIndexWorkers("conan.metadata.packagesIndex.workers", "2"),
    conanV2MigrationJobEnabled("conan.v2.migration.job.enabled", "true"),
    conanV2MigrationJobQueueWorkers("conan.v2.migration.job.queue.workers", "2"),
    goAllowPathFallback("go.allowPathFallback", "false"),
    goLatestVersionSupport("go.latestVersionSupport", "false"),
    goSkipGithubGetImportPathRequest("go.skipGithubGetImportPathRequest", "false"),
    goSumDbEnabled("go.sumdb.enabled", "true"),
    goSumDbUrlOverride("go.sumdb.urlOverride", null),
    goUseRawGithubContent("go.useRawGithubContent", "false"),
    npmAlternativeDownloadEnabled("npm.alternativeDownload.enabled", "false"),
    npmDefaultAuditProvider("npm.audit.defaultProvider", ""),
    npmDownloadByPriorityResolution("npm.downloadByPriorityResolution", "false"),
    npmExternalVersioningEnabled("npm.externalVersioning.enabled", "false"),
    npmGithubPackagesUrl("npm.githubPackages.url", "https://npm.pkg.github.com"),
    npmMinimalXrayAuditSupport("npm.audit.minimalXrayVersion", "2.9.0"),
    xrayBlockUnScannedRecheckIntervalSecs("xray.blockUnScanned.recheckIntervalSecs", "3"),
    xrayCleanupJobQuietPeriodSecs("xray.cleanupJob.quietPeriodSecs", "60"),
    xrayClientTokenAuthenticationSupport("xray.client.tokenAuthentication.support", "false"),
    xrayForceReindex("xray.forceReindex", "false"),
    xrayIndexerTaskIntervalSecs("xray.indexer.taskIntervalSecs", "60"),
    xrayRepositoriesPoliciesQuietPeriodSecs("xray.repositoriesPolicies.quietPeriodSecs", "5"),
    npmRemoteMetadataJsonAcceptHeader("npm.remote.metadataJsonAcceptHeader", "true"),
    npmSemver4jEnabled("npm.semver4j.enabled", "true"),
    npmTagLatestByPublish("npm.tagLatestByPublish", "false"),
    npmVirtualCacheCleanupBatchSize("npm.virtualCache.cleanupBatchSize", "1000"),
    npmVirtualCacheItemTtlSeconds("npm.virtualCache.itemTtlSeconds", "3600"),
    nuGetAllowRootGetWithAnon("nuget.allowRootGetWithAnon", "false"),
    nuGetDisableSemVer2SearchFilterForLocalRepos("nuget.disableSemVer2SearchFilterForLocalRepos", "false"),
    nuGetDisableSemverComparator("nuget.disableSemverComparator", "false"),
    nuGetIgnoreIsLatestVersionFilter("nuget.ignoreIsLatestVersionFilter", "false"),
    nuGetV3DownloadAllowed("nuget.v3.downloadAllowed", "false"),
    nuGetXStreamReusageForRemoteMetadataEnabled("nuget.xstreamReusageForRemoteMetadata.enabled", "false"),
    opkgIndexCycleSecs("opkg.index.cycleSecs", "1"),
    opkgIndexQuietPeriodSecs("opkg.index.quietPeriodSecs", "60"),
    puppetAdditionalEndorsements("puppet.additionalEndorsements", ""),
    puppetAdditionalModuleGroups("puppet.additionalModuleGroups", ""),
    puppetReindexPeriodInSeconds("puppet.reindexPeriodInSeconds", "300"),
    pypiIndexQuietPeriodSecs("pypi.index.quietPeriodSecs", "60"),
    pypiIndexSleepSecs("pypi.index.sleepSecs", "5"),
    pypiPreferLatestVersionSearch("pypi.search.preferLatestVersion", "false"),
    pypiPreferMetadataFilesOnRootDepth("pypi.metadata.preferRootDepth", "false"),
    rpmMetadataHistoryCyclesToKeep("rpm.metadata.historyCyclesToKeep", "3"),
    ldapGroupNamesSearchFilterThreshold("security.ldap.group.names.searchFilterThreshold", "20"),
    ldapDisablePagingSupportPeriodMinutes("security.ldap.disablePagingSupportPeriodMinutes", "60"),
    ldapDisableGroupSearchAttributesLimitation("security.ldap.disableGroupSearchAttributesLimitation", "false"),
    ldapMaxPageSize("security.ldap.maxPageSize", "1000"),
    ldapForceGroupMemberAttFullDN("security.ldap.forceGroupMemberAttFullDN", "false"),
    dbIdGeneratorMaxUpdateRetries("db.idGenerator.maxUpdateRetries", "50"),
    haHeartbeatStaleIntervalSecs("ha.heartbeat.staleIntervalSecs", "30"),
    haMembersIntroductionIntervalSecs("ha.membersIntroduction.intervalSecs", "30"),
    haMembersIntroductionStaleIntervalSecs("ha.membersIntroduction.staleIntervalSecs", "30"),
    haPropagationCallTimeoutSecs("ha.propagation.callTimeoutSecs", "30"),
    haPropagationHttpMaxConnectionsPerRoute("ha.propagation.http.maxConnectionsPerRoute", "50"),
    haPropagationHttpMaxTotalConnections("ha.propagation.http.maxTotalConnections", "50"),
    haPropagationHttpSocketTimeout("ha.propagation.http.socketTimeoutMillis", "20000"),
    hazelcastManagement("hazelcast.management.enabled", "false"),
    hazelcastManagementUrl("hazelcast.management.url", null),
    hazelcastMapMaxBackupCount("hazelcast.map.maxBackupCount", "1"),
    hazelcastMaxLockLeaseTime("hazelcast.maxLockLeaseTimeMinutes", "5"),
    mapProviderType("mapProvider.type", null),
    validateLowercaseUsernameOnGroupAssociation("security.validateLowercaseUsernameOnGroupAssociation", "false"),
    httpSsoCreateSessionUiRequestOnly("security.httpSso.createSessionUiRequestOnly", "true"),
    uiSessionTimeoutInMinutes("ui.session.timeoutMinutes", "30"),
    securityCrowdGroupStartIndex("security.crowd.groupStartIndex", "0"),
    securityCrowdMaxGroupResults("security.crowd.maxGroupResults", "9999"),
    eventBasedMaxPullReplicationInboundEventsPerRepo("replication.eventBased.maxPullInboundEventsPerRepo", "1000"),
    eventBasedMaxPullReplicationPerRepo("replication.eventBased.maxPullPerRepo", "2"),
    eventBasedPullDispatcherIntervals("replication.eventBased.pullDispatcherIntervalsMillis", "1000"),
    jobsTableFetchLimit("jobs.table.fetchLimit", "100"),
    maxEventReplicationQueueItems("replication.event.maxQueueItems", "10000"),
    nodeEventsEnabled("node.events.enabled", "false"),
    pullInboundUseSimpleExecutor("replication.pull.inbound.useSimpleExecutor", "true"),
    replicationChecksumDeployMinSizeKb("replication.checksumDeploy.minSizeKb", "10"),
    replicationConsumerQueueSize("replication.consumer.queueSize", "1"),
    replicationErrorQueueEnabled("replication.errorQueue.enabled", "true"),
    replicationErrorQueueMaxErrors("replication.errorQueue.maxErrors", "1000"),
    replicationErrorQueueRetryCount("replication.errorQueue.retryCount", "10"),
    replicationEventLogCommitDurationMillis("replication.eventLog.commitDurationMillis", "5000"),
    replicationEventQueueSize("replication.event.queueSize", "50000"),
    replicationEventsFetchBatchLimit("replication.events.fetchBatchLimit", "10000"),
    replicationFullEventLogForceSuccessfulFullTree("replication.full.eventLog.forceSuccessfulFullTree", "true"),
    replicationFullUseEventLog("replication.full.useEventLog", "false"),
    replicationInitContextTaskInitialDelaySecs("replication.initContextTask.initialDelaySecs", "1"),
    replicationInitContextTaskIntervalSecs("replication.initContextTask.intervalSecs", "5"),
    replicationLocalIterationSleepMillis("replication.local.iteration.sleepMillis", "0"),
    replicationLocalIterationSleepThresholdMillis("replication.local.iteration.sleepThresholdMillis", "1000"),
    replicationReconnectionMaxDelay("replication.reconnection.maxDelaySecs", "60"),
    replicationSaveFullTree("replication.saveFullTree", "false"),
    replicationSaveFullTreeFreeDiskSpaceThresholdInBytes("replication.saveFullTree.freeDiskSpaceThresholdInBytes", "1073741824"),
    replicationSkipCheckLocalGenerated("replication.skipCheckLocalGenerated", "false"),
    enableReplicatorUse("distribution.replicator.enabled", "false"),
    minReplicatorUseFileSizeInBytes("distribution.replicator.minFileSizeBytes", "10485760"),
    releaseBundleCleanupIntervalSecs("releaseBundle.cleanup.intervalSecs", "3600");

    private final String propertyName;
    private final String defValue;

    ConstantValues(String propertyName, String defValue) {
        this.propertyName = propertyName;
        this.defValue = defValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDefValue() {
        return defValue;
    }

    /**
     * The value from the settings (or a system property), else the default.
     */
    public String getString() {
        return ArtifactoryHome.get().getArtifactoryProperties().getProperty(this);
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return Integer.parseInt(getString().trim());
    }

    public long getLong() {
        return Long.parseLong(getString().trim());
    }
}
