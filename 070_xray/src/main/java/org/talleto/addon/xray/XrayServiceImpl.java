/*
 * Connects this server to an Xray server through one client object, built from the central Xray
 * config and proxy settings, which is rebuilt, updated in place or closed as that config changes.
 * The other methods send work through that client: index events, build scans, npm audits, artifact
 * summaries and metadata, and download-block checks. Most of them first check that the client
 * exists and, when it does not, return a fixed message, an empty result or a not-blocked answer.
 * Download-block checks combine config switches, per-repository policies the client caches, and a
 * polling loop for unscanned artifacts. Per-item index progress is kept as a repository property,
 * and Xray events are built by handler beans fetched from the application context.
 */
package org.talleto.addon.xray;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.xray.cleanup.XrayPropsCleanupJob;
import org.talleto.addon.xray.client.XrayClientConfigHelper;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.addon.xray.handler.XrayBuildHandler;
import org.talleto.addon.xray.handler.XrayHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.model.common.RepoPathImpl;
import org.jalrenor.build.api.Build;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.xray.XrayAuthState;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlSearchablePath;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.xray.dao.XrayDao;
import org.talleto.storage.fs.service.TasksService;
import org.talleto.version.ArtifactoryVersionProvider;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.BiOptional;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.xray.client.XrayClient;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryVersionResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactVersionRequest;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.UnblockArtifactResponse;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose reload annotation orders it after the config, task and access services; its
 * listenOn keys name the config sections, Xray and proxies, whose changes reach reload below.
 */
@Component
@Reloadable(beanClass = XrayService.class, initAfter = {InternalCentralConfigService.class,
        TaskService.class, AccessService.class}, listenOn = {CentralConfigKey.xrayConfig, CentralConfigKey.proxies})
public class XrayServiceImpl implements XrayService, XrayAuthState {

    private static final Logger log = LoggerFactory.getLogger(XrayServiceImpl.class);
    // Substring matched against config diff field names to keep only changes under the Xray
    // section; with the suffixes used in reload, "xrayConfig»$$new" marks an added Xray config and
    // "xrayConfig»$$deleted" a removed one.
    private static final String XRAY_CONFIG = "xrayConfig";

    // Returned or logged whenever the client field is null, whichever of disabled, unlicensed or
    // destroyed caused it.
    private static final String ERR_XRAY_INTEGRATION_DISABLED = "Xray integration is disabled";
    private static final String ERR_XRAY_INTEGRATION_UNDEFINED = "No Xray configured in Artifactory.";
    private static final String ERR_XRAY_UNAVAILABLE = "Xray is unavailable";

    /**
     * Where an item's Xray index status is kept, and its values.
     */
    static final String INDEX_STATUS_PROPERTY = "xray.index.status";
    // Pending, Indexing and Indexed all make isItemIndexed true, while only Scanned makes
    // isItemScanned true, so the two checks never both hold for one stored value.
    static final String INDEX_STATUS_PENDING = "Pending";
    static final String INDEX_STATUS_INDEXING = "Indexing";
    static final String INDEX_STATUS_INDEXED = "Indexed";
    static final String INDEX_STATUS_SCANNED = "Scanned";

    private CentralConfigService configService;
    private RepositoryService repoService;
    private AddonsManager addonsManager;
    private TasksService tasksService;
    private TaskService taskService;
    private XrayDao xrayDao;
    private AqlService aqlService;
    private XrayTokenProviderImpl xrayTokenProvider;

    // Null until initIfNeeded builds it and again after destroy; guarded calls test it through
    // xrayClientAvailable, which logs a warning on each miss.
    private XrayClient xrayClient;

    @Autowired
    public XrayServiceImpl(CentralConfigService configService,
                           RepositoryService repositoryService,
                           AddonsManager addonsManager,
                           TasksService tasksService,
                           TaskService taskService,
                           XrayDao xrayDao,
                           AqlService aqlService,
                           AccessService accessService) {
        this.configService = configService;
        this.repoService = repositoryService;
        this.addonsManager = addonsManager;
        this.tasksService = tasksService;
        this.taskService = taskService;
        this.xrayDao = xrayDao;
        this.aqlService = aqlService;
        // Built once here and given to the client only when initIfNeeded chooses token
        // authentication.
        this.xrayTokenProvider = new XrayTokenProviderImpl(accessService);
    }

    public void init() {
    }

    // Rebuilds the client when forced or when none exists. The old client is closed first, and a
    // new one is made only if the integration is licensed and enabled, so a forced call with Xray
    // off leaves the field null. The client gets the token provider or just the config, as
    // isXrayAccessTokenAuthProviderEnabled decides, plus the proxy from resolveXrayClientProxy.
    @Override
    public void initIfNeeded(boolean force) {
        if (force || xrayClient == null) {
            destroy();
            if (isXrayEnabled()) {
                ProxyDescriptor proxy = resolveXrayClientProxy();
                if (isXrayAccessTokenAuthProviderEnabled()) {
                    xrayClient = XrayClientConfigHelper.createClient(getXrayConfig(), proxy, xrayTokenProvider);
                } else {
                    xrayClient = XrayClientConfigHelper.createClient(getXrayConfig(), proxy);
                }
                // The heartbeat and repository-policy parts are started at once, because the
                // alive, version and policy checks below read what they collect.
                xrayClient.heartbeat().start();
                xrayClient.repositoriesPolicies().start();
            }
        }
    }

    // Token authentication is always chosen when CoreAddons reports isAol; otherwise the system
    // constant decides.
    public boolean isXrayAccessTokenAuthProviderEnabled() {
        CoreAddons coreAddons = addonsManager.addonByType(CoreAddons.class);
        if (coreAddons.isAol()) {
            return true;
        }
        return ConstantValues.xrayClientTokenAuthenticationSupport.getBoolean();
    }

    // Chooses the client's proxy in order: none when the Xray config bypasses the default proxy,
    // else the proxy named in the Xray config, else the system default, else none.
    private ProxyDescriptor resolveXrayClientProxy() {
        XrayDescriptor xrayConfig = configService.getDescriptor().getXrayConfig();
        if (xrayConfig != null && xrayConfig.isBypassDefaultProxy()) {
            return null;
        }
        Optional<ProxyDescriptor> xrayProxy = getXrayProxy();
        Optional<ProxyDescriptor> systemProxy = getSytemDefaultProxy();
        // Example: with no bypass and an Xray proxy key the descriptor does not resolve,
        // getXrayProxy is empty and the system default, if any, is used.
        return xrayProxy.orElseGet(() -> systemProxy.orElse(null));
    }

    // Runs after a config save. proxyChanged is computed first, from the old descriptor and the
    // current one, and before the client may be destroyed.
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        boolean proxyChanged = isProxyChanged(oldDescriptor);

        // Null entries are dropped, and only diffs whose field name contains the Xray section name
        // drive the choices below.
        List<DataDiff<?>> xrayDiffs = configDiff.stream()
                .filter(Objects::nonNull)
                .filter((diff) -> diff.getFieldName().contains(XRAY_CONFIG))
                .collect(Collectors.toList());

        // With the integration now off or unlicensed, the client is closed whatever else changed.
        if (!isXrayEnabled()) {
            log.trace("Destroying Xray client due to integration turned off or license invalid");
            destroy();

            // Queued Xray tasks are cleared only when the whole Xray config was deleted, not when
            // it was merely disabled.
            boolean deletedXrayConfig = xrayDiffs.stream().anyMatch(xrayDiff -> xrayDiff.getFieldName().endsWith(
                    XRAY_CONFIG + "»" + "$$deleted"));
            if (deletedXrayConfig) {
                log.trace("Removing all Xray index events from queue due to removal of Xray config");
                forceDeleteAllXrayTasks();
            }
            return;
        }

        // Credentials and the allowDownloadsXrayUnavailable flag can be applied to a live client,
        // while new config, URL, proxy or enable changes need a new one. All tests match
        // substrings of the diff field name.
        boolean reload = xrayDiffs.stream()
                .anyMatch(xrayDiff -> {
                    String diffFieldName = xrayDiff.getFieldName();
                    return diffFieldName.contains("user") || diffFieldName.contains("password") ||
                            diffFieldName.contains("allowDownloadsXrayUnavailable");
                });
        boolean newXrayConfig = xrayDiffs.stream()
                .anyMatch(xrayDiff -> xrayDiff.getFieldName().endsWith(XRAY_CONFIG + "»" + "$$new"));
        boolean urlChange = xrayDiffs.stream().anyMatch(xrayDiff -> xrayDiff.getFieldName().contains("baseUrl"));
        boolean nowEnabled = xrayDiffs.stream().anyMatch(xrayDiff -> xrayDiff.getFieldName().contains("enabled"));

        // New xray config, url changed, default proxy affected or re-enabled need to recreate the client
        if (newXrayConfig || proxyChanged || urlChange || nowEnabled) {
            log.trace("Re-creating Xray client due to one or more of the following: new xray config, target url " +
                    "change, default proxy affected or re-enabled xray.");
            // Recreation takes precedence over the lighter update: if both the password and
            // baseUrl changed, only this runs, and the new client reads the whole current config
            // anyway.
            initIfNeeded(true);
        } else if (reload) {
            // Without a live client the settings cannot be applied in place, so the else branch
            // builds one instead.
            if (xrayClient != null) {
                log.trace("Reloading Xray client with new config due to one or more of the following have been " +
                        "changed: user , password, allowDownloadsXrayUnavailable");
                // No proxy is passed, since any proxy change has already taken the recreate branch
                // above.
                XrayClientConfigHelper.updateClientConfig(xrayClient, getXrayConfig(), null,
                        isXrayAccessTokenAuthProviderEnabled());
            } else {
                log.warn("Xray config update required but client does not exist, attempting to create...");
                initIfNeeded(true);
            }
        }
    }

    // Tells whether the proxy the client should use differs between the old descriptor and the
    // current one. Either side lacking an Xray config gives false, which leaves added or deleted
    // configs to the diff checks in reload.
    boolean isProxyChanged(CentralConfigDescriptor oldDescriptor) {
        XrayDescriptor oldXrayConfig = oldDescriptor.getXrayConfig();
        XrayDescriptor newXrayConfig = configService.getDescriptor().getXrayConfig();
        if (oldXrayConfig == null || newXrayConfig == null) {
            return false;
        }

        // bypass default proxy switched on or off
        if (bypassDefaultProxyEnabled(oldXrayConfig, newXrayConfig)) {
            return true;
        }

        // The old side is known by the proxy key in the old Xray config; the new side is the
        // already resolved descriptor.
        String oldXrayProxyKey = oldXrayConfig.getProxy();
        Optional<ProxyDescriptor> newXrayProxy = getXrayProxy();
        Optional<ProxyDescriptor> systemDefaultProxy = getSytemDefaultProxy();

        if (StringUtils.isNotBlank(oldXrayProxyKey)) {
            ProxyDescriptor oldXrayProxy = oldDescriptor.getProxy(oldXrayProxyKey);
            // An old key with no resolvable new Xray proxy counts as a change; otherwise the old
            // and new proxy descriptors are compared with diff. Example: old key "p1" and no proxy
            // key in the new config give an empty Optional and so true.
            boolean proxyChanged = newXrayProxy.map(proxyDescriptor -> oldXrayProxy.diff(proxyDescriptor)).orElse(true);
            return proxyChanged;
        }

        // old xray proxy blank
        if (newXrayProxy.isPresent()) {
            // The old config named no Xray proxy but the new one resolves one, so the client must
            // switch to it.
            return true;
        }

        // proxies blank on both sides, so check the system default
        if (systemDefaultProxy.isPresent()) {
            if (oldDescriptor.getDefaultProxy() != null) {
                // old default proxy changed or now exists
                return !oldDescriptor.getDefaultProxy().equals(systemDefaultProxy.get());
            } else {
                // old default proxy was null
                return true;
            }
        }

        // no changes to xray/global proxies
        return oldDescriptor.getDefaultProxy() != null;
    }

    // True only when the bypass flag flipped between the old and the new Xray config, in either
    // direction.
    private boolean bypassDefaultProxyEnabled(XrayDescriptor oldXrayConfig, XrayDescriptor newXrayConfig) {
        boolean bypassProxySwitchedOn = !oldXrayConfig.isBypassDefaultProxy() && newXrayConfig != null && newXrayConfig
                .isBypassDefaultProxy();
        boolean bypassProxySwitchedOff = oldXrayConfig.isBypassDefaultProxy() && newXrayConfig != null && !newXrayConfig
                        .isBypassDefaultProxy();
        return bypassProxySwitchedOn || bypassProxySwitchedOff;
    }

    // Conversion applies only when upgrading from a version before the one named here; a null
    // source never qualifies.
    public boolean isInterested(CompoundVersionDetails source, CompoundVersionDetails target) {
        return source != null && source.getVersion().before(ArtifactoryVersionProvider.v5100m009.get());
    }

    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
        // Outside HA, or on the HA primary, the conversion schedules the property cleanup job;
        // secondary nodes skip it.
        if (!haCommonAddon.isHaEnabled() || haCommonAddon.isPrimary()) {
            deleteAllXrayProperties();
        } else {
            // HA secondary node
            log.debug("Not starting Xray cleanup job as we are not on HA primary node");
        }
    }

    private void startPropsCleanupJob() {
        // The quiet period is set in seconds and converted, e.g. 60 gives a 60000 ms delay before
        // the manual task runs.
        long delayInMillis = TimeUnit.SECONDS.toMillis(ConstantValues.xrayCleanupJobQuietPeriodSecs.getLong());
        TaskBase propertiesJob = TaskUtils.createManualTask(XrayPropsCleanupJob.class, delayInMillis);
        taskService.startTask(propertiesJob, false);
        log.info("Xray properties cleanup job has been successfully scheduled to run with {} milliseconds delay.",
                delayInMillis);
    }

    // Empty string when there is no Xray config or it is disabled, so requests built from it then
    // carry an empty id.
    @Override
    public String getArtifactoryId() {
        XrayDescriptor xrayDescriptor = getXrayConfig();
        if (xrayDescriptor != null && xrayDescriptor.isEnabled()) {
            return xrayDescriptor.getArtifactoryId();
        }
        return "";
    }

    // Both checks read the heartbeat state the running client keeps, not a fresh request per call.
    @Override
    public boolean isXrayAliveAndVersionValid() {
        if (!isXrayEnabled()) {
            return false;
        }
        // The trace message evaluates both checks once more, in addition to the evaluation in the
        // return below.
        log.trace("Xray server status - alive: {}, version valid: {} ", isXrayAlive(), isXrayVersionValid());
        return isXrayAlive() && isXrayVersionValid();
    }

    @Override
    public boolean isXrayAlive() {
        return xrayClientAvailable() && xrayClient.heartbeat().isAlive();
    }

    @Override
    public boolean isXrayVersionValid() {
        return xrayClientAvailable() && xrayClient.heartbeat().isVersionValid();
    }

    // Without a client this reports the integration as disabled instead of asking the heartbeat.
    @Nullable
    @Override
    public String getOfflineMessage() {
        return xrayClientAvailable() ? xrayClient.heartbeat().getOfflineReason() :
                ERR_XRAY_INTEGRATION_DISABLED;
    }


    @Override
    public void bulkDeleteXrayProperties(List<Long> propertyIds, int batchThreshold) {
        xrayDao.bulkDeleteXrayProperties(propertyIds, batchThreshold);
    }

    // Reads the version straight from the client's heartbeat, with no client check first.
    @Override
    public String getXrayVersion() {
        return xrayClient.heartbeat().getXrayVersion();
    }

    // All given paths go into one version request with the shared sha2 and version, wrapped in a
    // single summary request for the given package type.
    @Override
    @Nonnull
    public XrayArtifactsSummary getArtifactXraySummary(String sha2, List<RepoPath> paths, String version,
                                                       String type, boolean includeSummary) {
        List<String> repoPaths = paths.stream()
                .map(RepoPath::toPath)
                .collect(Collectors.toList());
        ArtifactVersionRequest artifactVersionRequest = new ArtifactVersionRequest(version, repoPaths, sha2);
        ArtifactSummaryRequest request = new ArtifactSummaryRequest(getArtifactoryId(), type,
                Lists.newArrayList(artifactVersionRequest), includeSummary);
        return getArtifactXraySummaryFromClient(request);
    }

    // Each result list has one entry per requested version: when there is no client, or the
    // request fails, each entry carries the same error text as the overall summary.
    private XrayArtifactsSummary getArtifactXraySummaryFromClient(ArtifactSummaryRequest request) {
        if (!xrayClientAvailable()) {
            List<XrayArtifactSummary> unavailableResponse = request.getVersions().stream()
                    .map(r -> new XrayArtifactSummary(ERR_XRAY_UNAVAILABLE))
                    .collect(Collectors.toList());
            return new XrayArtifactsSummary(unavailableResponse, ERR_XRAY_UNAVAILABLE);
        }

        ArtifactSummaryResponse artifactSummary = xrayClient.artifactMetadata().getArtifactSummary(request);
        if (!artifactSummary.requestSucceeded()) {
            List<XrayArtifactSummary> responseLists = request.getVersions().stream()
                    .map(r -> new XrayArtifactSummary(artifactSummary.statusMessage()))
                    .collect(Collectors.toList());

            return new XrayArtifactsSummary(responseLists, artifactSummary.statusMessage());
        }
        // On success the entries come from the response's versions, not from the request.
        List<XrayArtifactSummary> versions = artifactSummary.getVersions().stream()
                .map(this::createXrayArtifactSummary)
                .collect(Collectors.toList());
        return new XrayArtifactsSummary(versions);
    }

    private XrayArtifactSummary createXrayArtifactSummary(ArtifactSummaryVersionResponse info) {
        return new XrayArtifactSummary(info.getVersion(), info.getStatus(), info.getViolations(), info.getDetailsUrl());
    }

    // Requires all three: an Xray license, an Xray config, and its enabled flag.
    @Override
    public boolean isXrayEnabled() {
        XrayDescriptor xrayDescriptor = getXrayConfig();
        return isXrayLicenseSupported() && xrayDescriptor != null && xrayDescriptor.isEnabled();
    }

    // Returns null when disabled or when there is no client; otherwise the caller's request object
    // is stamped with this server's Xray id before sending.
    @Override
    public CloseableHttpResponse scanBuild(ScanBuildRequest xrayScanBuild) {
        if (isXrayEnabled() && xrayClientAvailable()) {
            String buildName = xrayScanBuild.getBuildName();
            String buildNumber = xrayScanBuild.getBuildNumber();
            log.info("Sending request for scan summary report on build name {} and number {}", buildName, buildNumber);
            xrayScanBuild.setArtifactoryId(getArtifactoryId());
            return xrayClient.events().scanBuildEvent(xrayScanBuild);
        }
        return null;
    }

    // The optional report is parsed only when not blank; if either JSON string fails to parse, the
    // audit is not sent and null is returned.
    @Override
    public CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData,
            String optionalReportToEnhance) {
        if (isXrayEnabled() && xrayClientAvailable()) {
            JsonNode optionalReport = null;
            JsonNode request;
            try {
                request = XrayJsonUtil.stringToJson(auditRequestData);
                if (StringUtils.isNotBlank(optionalReportToEnhance)) {
                    optionalReport = XrayJsonUtil.stringToJson(optionalReportToEnhance);
                }
            } catch (IOException e) {
                log.error("Cannot serialize npm audit request", e);
                return null;
            }

            log.debug("Sending request to Xray for npm {} audit", isQuick ? "quick" : "full");
            XrayNpmAuditRequest xrayNpmAuditRequest = new XrayNpmAuditRequest(isQuick, request, optionalReport);
            return xrayClient.npmAudit().audit(xrayNpmAuditRequest);
        }
        return null;
    }

    // Always returns a response: without a client it builds an empty one whose unreachable status
    // holds the disabled message, so callers need no null check.
    @Override
    public IndexEventResponse sendIndexEvent(IndexEventRequest event, long created) {
        IndexEventResponse response;
        if (xrayClientAvailable()) {
            log.trace("Sending Xray index event {}", event.getEventType());
            response = xrayClient.events().sendIndexEvent(event, created);
        } else {
            log.trace("Xray client is not available.");
            response = new IndexEventResponse();
            response.setXrayUnreachableStatus(ERR_XRAY_INTEGRATION_DISABLED);
        }
        return response;
    }

    // Only real repositories can have Xray indexing on; other descriptor kinds, and unknown keys
    // that yield null, give false.
    @Override
    public boolean xrayIndexEnabledForRepo(String repoKey) {
        RepoDescriptor repoDescriptor = repoService.repoDescriptorByKey(repoKey);
        return repoDescriptor instanceof RealRepoDescriptor && ((RealRepoDescriptor) repoDescriptor).isXrayIndex();
    }

    @Override
    public boolean isXrayLicenseSupported() {
        return addonsManager.isXrayLicensed();
    }

    // Any failure while removing the queued tasks is logged and not rethrown.
    @Override
    public void forceDeleteAllXrayTasks() {
        try {
            tasksService.removeAllXrayEventTasks();
            log.trace("All Xray index tasks were removed Successfully");
        } catch (Exception e) {
            log.error("Failed to delete xray tasks from database", e);
        }
    }

    @Override
    public void disableXrayGlobally() {
        disableEnableXray(false);
    }

    @Override
    public void enableXrayGlobally() {
        disableEnableXray(true);
    }

    // The descriptor is saved and reloaded even when there is no Xray config to change.
    private void disableEnableXray(boolean status) {
        MutableCentralConfigDescriptor mutableDescriptor = configService.getMutableDescriptor();
        XrayDescriptor xrayDescriptor = mutableDescriptor.getXrayConfig();
        if (xrayDescriptor != null) {
            xrayDescriptor.setEnabled(status);
        }
        configService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    // Returns 0 when there is no client. An IllegalArgumentException from the repo-type lookup or
    // the supported-types query becomes the declared unsupported-operation exception for that
    // repository.
    @Override
    public int countPotentialArtifactsForIndexPerRepo(String repoKey)
            throws org.talleto.exception.UnsupportedOperationException {
        if (!xrayClientAvailable()) {
            return 0;
        }
        Set<String> extensions, artifactNames;
        try {
            String repoType = getRepoType(repoKey);
            XraySupportedTypesHandler supportedTypes = xrayClient.supportedTypes();
            // The same lookup is run with false and with true to get the supported extensions and
            // the supported artifact names; the DAO counts items matching either set.
            extensions = supportedTypes.getXraySupportedExtensionsPerRepoType(repoType, false);
            artifactNames = supportedTypes.getXraySupportedExtensionsPerRepoType(repoType, true);
        } catch (IllegalArgumentException e) {
            throw new org.talleto.exception.UnsupportedOperationException("Repository '" + repoKey +
                    "' is not supported for Xray index");
        }
        return xrayDao.getPotentialForIndex(repoKey, extensions, artifactNames);
    }

    // Does not delete at once; it only schedules the delayed cleanup job.
    @Override
    public void deleteAllXrayProperties() {
        startPropsCleanupJob();
    }

    @Override
    public void cleanClientCaches() {
        if (xrayClientAvailable()) {
            xrayClient.resetAllCaches();
        }
    }

    // Asks Xray to unblock the artifact, but refuses, returning false, when the current block
    // reason is that the artifact is not yet scanned.
    @Override
    public boolean setAlertIgnored(RepoPath path) {
        if (!xrayClientAvailable()) {
            return false;
        }
        ArtifactXrayInfo artifactXrayInfo = getArtifactXrayInfo(path);
        if (artifactXrayInfo.isBlocked() &&
                StringUtils.equals(artifactXrayInfo.getBlockReason(), "Artifact not yet scanned")) {
            log.warn("Request to allow download of an artifact blocked due to 'Block unscanned' is not allowed");
            return false;
        }
        // The folder flag is false, so only a single file is unblocked; getSha2 runs a query for
        // the file's checksum.
        ArtifactDownloadStatusRequest request = new ArtifactDownloadStatusRequest(getArtifactoryId(), path.getRepoKey()
                , path.getPath(), getRepoType(path.getRepoKey()), getSha2(path), false);
        UnblockArtifactResponse response = xrayClient.downloadStatus().unblockArtifact(request);
        return response.requestSucceeded();
    }

    // An unknown repository key makes getRepoType throw IllegalArgumentException, which is logged
    // and answered with false.
    @Override
    public boolean handledByXray(RepoPath path) {
        if (!xrayClientAvailable()) {
            return false;
        }
        try {
            return xrayClient.supportedTypes().isArtifactSupportedByXray(getRepoType(path.getRepoKey()),
                    path.getPath());
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage());
            return false;
        }
    }

    // Only asks whether the repository type is supported; nothing is looked up by key.
    @Override
    public boolean isRepoTypeHandledByXray(String repoType) {
        if (!xrayClientAvailable()) {
            return false;
        }
        XraySupportedTypesHandler supportedTypes = xrayClient.supportedTypes();
        return supportedTypes.isRepoTypeSupportedByXray(repoType);
    }

    // Throws IllegalArgumentException for an unknown key; several callers catch that type to treat
    // the repository as unsupported.
    private String getRepoType(String repoKey) {
        RepoDescriptor desc = repoService.repoDescriptorByKey(repoKey);
        if (desc == null) {
            throw new IllegalArgumentException("Repo " + repoKey + " does not exist, can't determine type");
        }
        return desc.getType().getType();
    }

    // A skipped status request means not blocked; otherwise the request carries this server's id,
    // the repo type and the file's sha2, with null for folders.
    @Override
    public boolean isArtifactBlocked(@Nonnull RepoPath path, boolean folder) {
        if (shouldSkipStatusRequest(path)) {
            return false;
        }
        ArtifactDownloadStatusRequest request = new ArtifactDownloadStatusRequest(getArtifactoryId(), path.getRepoKey()
                , path.getPath(), getRepoType(path.getRepoKey()), getSha2(path), folder);
        ArtifactDownloadStatus artifactDownloadStatus = getArtifactBlockedResponse(request);
        return artifactDownloadStatus.getDownloadBlocked();
    }

    // The order of checks matters: the allow-blocked switch overrides everything, disabled
    // policies mode always queries Xray, and otherwise a repository with no policy, or one
    // blocking neither scanned nor unscanned downloads, is never queried.
    private boolean shouldSkipStatusRequest(@Nonnull RepoPath path) {
        if (isAllowBlockedArtifactsDownload()) {
            log.debug("Ignoring any download block status from Xray due to AllowBlockedArtifactsDownload config");
            return true;
        }

        if (isPoliciesModeDisabled()) {
            return false;
        }

        XrayRepoPolicySettings repositoryPolicySettings = xrayClient.repositoriesPolicies()
                .getRepositoryPolicySettings(path.getRepoKey());
        if (repositoryPolicySettings == null) {
            log.debug("Ignoring download block status from Xray due to no repository policy configured");
            return true;
        }

        if (!repositoryPolicySettings.isBlockDownloadEnabled() &&
                !repositoryPolicySettings.isBlockUnscannedDownloadEnabled()) {
            return true;
        }

        log.debug("Repository with policy configured to block download. Block status will be fetched from Xray");
        return false;
    }

    @Override
    public boolean isPoliciesModeDisabled() {
        return xrayClient.repositoriesPolicies().isPoliciesModeDisabled();
    }

    // The first answer may be one the client already holds; only when it says the artifact is not
    // yet scanned and the repo policy blocks unscanned downloads does polling with forced updates
    // begin.
    private ArtifactDownloadStatus getArtifactBlockedResponse(ArtifactDownloadStatusRequest request) {
        ArtifactDownloadStatus artifactDownloadStatus = getArtifactBlockedFromClient(request, false);
        // Disabled policies mode returns the first answer as is, since no per-repo block-unscanned
        // setting applies.
        if (isPoliciesModeDisabled()) {
            return artifactDownloadStatus;
        }
        if ("Artifact not yet scanned".equals(artifactDownloadStatus.getDownloadBlockReason())
                && isRepoConfiguredWithBlockUnscanned(request)) {
            artifactDownloadStatus = pollXrayForDownloadStatus(request);
        }
        return artifactDownloadStatus;
    }

    // Keeps asking Xray with forced updates until the reason stops being "not yet scanned" or the
    // configured timeout passes, returning the last answer either way.
    private ArtifactDownloadStatus pollXrayForDownloadStatus(ArtifactDownloadStatusRequest request) {
        long timeoutMillis = TimeUnit.SECONDS.toMillis(getXrayConfig().getBlockUnscannedTimeoutSeconds());
        long intervalMillis = TimeUnit.SECONDS.toMillis(ConstantValues.xrayBlockUnScannedRecheckIntervalSecs.getInt());
        long startTime = System.currentTimeMillis();
        long now = startTime;
        ArtifactDownloadStatus artifactDownloadStatus = getArtifactBlockedFromClient(request, true);
        try {
            log.debug("Running a loop for {}ms for retrieving Xray block status of {}:{}",
                    timeoutMillis, request.getRepo(), request.getPath());
            // Now is sampled before each sleep, so the checks can run about one interval past the
            // timeout: with 60 s and 5 s they happen at 0, 5, and so on up to 65 s.
            while (now - startTime < timeoutMillis) {
                if (!"Artifact not yet scanned".equals(artifactDownloadStatus.getDownloadBlockReason())) {
                    return artifactDownloadStatus;
                }
                now = System.currentTimeMillis();
                log.trace("Sleeping for {}ms before next Xray block status check for {}:{}",
                        intervalMillis, request.getRepo(), request.getPath());
                Thread.sleep(intervalMillis);
                artifactDownloadStatus = getArtifactBlockedFromClient(request, true);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the polling early and the last answer is returned.
            log.warn("Failed sleeping for Xray block status {}:{} due to: {}", request.getRepo(), request.getPath(),
                    e.getMessage());
            log.debug("", e);
        }
        return artifactDownloadStatus;
    }

    // A repository with no cached policy counts as not blocking unscanned downloads.
    private boolean isRepoConfiguredWithBlockUnscanned(ArtifactDownloadStatusRequest request) {
        XrayRepoPolicySettings repositoryPolicySettings = xrayClient.repositoriesPolicies()
                .getRepositoryPolicySettings(request.getRepo());

        return repositoryPolicySettings != null && repositoryPolicySettings.isBlockUnscannedDownloadEnabled();
    }

    // Unlike isArtifactBlocked, this skips the policy checks and the unscanned polling, returning
    // the client's answer as is.
    @Override
    public ArtifactDownloadStatus isArtifactBlockedWithReason(@Nonnull RepoPath path, boolean folder) {
        if (isAllowBlockedArtifactsDownload()) {
            log.debug("Ignoring any download block status from Xray due to AllowBlockedArtifactsDownload config");
            return new ArtifactDownloadStatus(false, null);
        }
        ArtifactDownloadStatusRequest request = new ArtifactDownloadStatusRequest(getArtifactoryId(), path.getRepoKey()
                , path.getPath(), getRepoType(path.getRepoKey()), getSha2(path), folder);
        return getArtifactBlockedFromClient(request, false);
    }

    // With no client the answer is not blocked with no reason; forceUpdate asks the client for a
    // fresh answer.
    private ArtifactDownloadStatus getArtifactBlockedFromClient(ArtifactDownloadStatusRequest request, boolean forceUpdate) {
        if (!xrayClientAvailable()) {
            return new ArtifactDownloadStatus(false, null);
        }
        ArtifactDownloadStatus artifactDownloadStatus =
                xrayClient.downloadStatus().getDownloadStatus(request, forceUpdate);
        log.debug("Xray client response for '{}:{}' blocked: {}", request.getRepo(), request.getPath(),
                artifactDownloadStatus.getDownloadBlocked());
        return artifactDownloadStatus;
    }

    // A missing Xray config means blocked downloads are not allowed.
    @Override
    public boolean isAllowBlockedArtifactsDownload() {
        XrayDescriptor xrayConfig = getXrayConfig();
        return xrayConfig != null && xrayConfig.isAllowBlockedArtifactsDownload();
    }

    // Returns false both when no Xray config exists and when saving the changed descriptor fails.
    @Override
    public boolean updateAllowBlockedArtifactsDownload(boolean allow) {
        MutableCentralConfigDescriptor mutableDescriptor = configService.getMutableDescriptor();
        XrayDescriptor xrayConfig = mutableDescriptor.getXrayConfig();

        if (xrayConfig != null) {
            xrayConfig.setAllowBlockedArtifactsDownload(allow);
            return updateConfig(mutableDescriptor, "allowBlockedArtifactsDownload");
        } else {
            log.error(ERR_XRAY_INTEGRATION_UNDEFINED);
            return false;
        }
    }

    // Same pattern as the previous method; a saved change to this flag takes the in-place update
    // branch of reload.
    @Override
    public boolean updateAllowDownloadWhenUnavailable(boolean allow) {
        MutableCentralConfigDescriptor mutableDescriptor = configService.getMutableDescriptor();
        XrayDescriptor xrayConfig = mutableDescriptor.getXrayConfig();

        if (xrayConfig != null) {
            xrayConfig.setAllowDownloadsXrayUnavailable(allow);
            return updateConfig(mutableDescriptor, "allowDownloadsXrayUnavailable");
        } else {
            log.error(ERR_XRAY_INTEGRATION_UNDEFINED);
            return false;
        }
    }

    // Stores the timeout that pollXrayForDownloadStatus reads on each poll; false means no Xray
    // config or a failed save.
    @Override
    public boolean setBlockUnscannedArtifactsDownloadTimeout(Integer seconds) {
        MutableCentralConfigDescriptor mutableDescriptor = configService.getMutableDescriptor();
        XrayDescriptor xrayConfig = mutableDescriptor.getXrayConfig();

        if (xrayConfig != null) {
            xrayConfig.setBlockUnscannedTimeoutSeconds(seconds);
            return updateConfig(mutableDescriptor, "blockUnscannedArtifactsDownloadTimeoutSeconds");
        } else {
            log.error(ERR_XRAY_INTEGRATION_UNDEFINED);
            return false;
        }
    }

    // Refreshes this node's policy cache, then, on an HA cluster, asks the other nodes to do the
    // same; internal set to true only refreshes this node.
    @Override
    public void createPolicyChangeNotificationAndPropagate(boolean internal) {
        if (!xrayClientAvailable()) {
            log.error("Xray is not enabled. Couldn't notify repositories policies update.");
            return;
        }
        // First update cache in current node
        xrayClient.repositoriesPolicies().updateRepositoriesPoliciesCache();
        HaCommonAddon haAddon = addonsManager.addonByType(HaCommonAddon.class);
        // HA
        if (!internal && haAddon.isHaEnabled()) {
            log.debug("Sending Xray repositories policies update request to other nodes");
            haAddon.propagateXrayPolicyChangeNotification();
        }
    }

    // Any failure during save or reload is logged and turned into false for the caller.
    private boolean updateConfig(MutableCentralConfigDescriptor mutableDescriptor, String field) {
        try {
            configService.saveEditedDescriptorAndReload(mutableDescriptor);
            return true;
        } catch (Exception e) {
            log.error("Error updating Xray config '{}': {}", field, e.getMessage());
            log.debug("", e);
            return false;
        }
    }

    @Override
    public XrayDescriptor getXrayConfig() {
        return configService.getDescriptor().getXrayConfig();
    }

    // Needs an existing repository key: getRepoType throws IllegalArgumentException otherwise, and
    // getSha2 is queried before the client is checked.
    @Override
    @Nonnull
    public ArtifactXrayInfo getArtifactXrayInfo(@Nonnull RepoPath path) {
        ArtifactMetadataRequest request = new ArtifactMetadataRequest(getArtifactoryId(), path.getRepoKey(),
                getRepoType(path.getRepoKey()), path.getPath(), getSha2(path));
        return getArtifactXrayInfoFromClient(request);
    }

    // With no client it returns a placeholder stating the integration is disabled; a failed
    // request returns the shared EMPTY info.
    private ArtifactXrayInfo getArtifactXrayInfoFromClient(ArtifactMetadataRequest request) {
        if (!xrayClientAvailable()) {
            return new ArtifactXrayInfoImpl("Xray integration disabled", 0L, false, false, "", "");
        }
        ArtifactMetadataResponse artifactMetaData = xrayClient.artifactMetadata().getArtifactMetadata(request);
        log.debug("Artifact metadata with status {} received ", artifactMetaData.getArtifactDownloadStatus());
        if (!artifactMetaData.requestSucceeded()) {
            return ArtifactXrayInfo.EMPTY;
        }

        // Blocked flag and reason come from the download-status part of the metadata response.
        return new ArtifactXrayInfoImpl(artifactMetaData.getStatus(),
                artifactMetaData.getStatusLastUpdated(),
                artifactMetaData.isArtifactProcessed(),
                artifactMetaData.getArtifactDownloadStatus().getDownloadBlocked(),
                artifactMetaData.getArtifactDownloadStatus().getDownloadBlockReason(),
                artifactMetaData.getDetailsUrl());
    }

    // Null for folders and empty paths. Otherwise the sha2 column of the first row wins, and when
    // it is blank the first sha256 property among the result rows is used; no match also gives
    // null.
    @Nullable
    private String getSha2(RepoPath path) {
        if (!path.isFolder() && !StringUtils.isEmpty(path.getPath())) {
            String sha2 = null;
            AqlEagerResult<AqlItem> sha2Results = resultsForSha2(path);
            if (sha2Results.getSize() > 0) {
                // Rows are cast to the full-row type, since only that type exposes the sha2, key
                // and value columns.
                AqlBaseFullRowImpl sha2Row = (AqlBaseFullRowImpl) sha2Results.getResult(0);
                String sha2FromRow = sha2Row.getSha2();
                if (StringUtils.isNotBlank(sha2FromRow)) {
                    return sha2FromRow;
                }
                // Fall back to the sha256 property of the item
                String sha2FromProperty = getSha2FromResults(sha2Results);
                if (StringUtils.isNotBlank(sha2FromProperty)) {
                    sha2 = sha2FromProperty;
                }
            }
            return sha2;
        }
        return null;
    }

    // Finds the item by repo, parent path and file name; including property key and value adds
    // those columns to the rows that getSha2FromResults scans.
    private AqlEagerResult<AqlItem> resultsForSha2(RepoPath path) {
        AqlSearchablePath aqlPath = new AqlSearchablePath(path);
        return aqlService.executeQueryEager(
                AqlApiItem.createWithEmptyResults().filter(
                        AqlBase.and(
                                AqlApiItem.repo().equal(aqlPath.getRepo()),
                                AqlApiItem.path().equal(aqlPath.getPath()),
                                AqlApiItem.name().equal(aqlPath.getFileName())
                        )
                ).include(
                        AqlApiItem.sha2(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                ));
    }

    // Rows missing a key or value are skipped; the first row keyed exactly "sha256" gives the
    // value.
    private String getSha2FromResults(AqlEagerResult<AqlItem> results) {
        return results.getResults().stream()
                .map(r -> (AqlBaseFullRowImpl) r)
                .filter(r -> r.getKey() != null && r.getValue() != null)
                .filter(r -> r.getKey().equals("sha256"))
                .map(AqlBaseFullRowImpl::getValue)
                .findFirst().orElse(null);
    }

    // Besides answering, logs a warning each time the client is missing, so callers that check
    // often log often.
    private boolean xrayClientAvailable() {
        return BiOptional.of(Optional.ofNullable(xrayClient))
                .ifNotPresent(() -> log.warn(ERR_XRAY_INTEGRATION_DISABLED))
                .isPresent();
    }

    // Empty when there is no Xray config, no proxy key, or the descriptor returns nothing for that
    // key.
    private Optional<ProxyDescriptor> getXrayProxy() {
        XrayDescriptor xrayConfig = configService.getDescriptor().getXrayConfig();
        ProxyDescriptor proxyDescriptor = null;
        if (xrayConfig != null) {
            String xrayProxy = xrayConfig.getProxy();
            if (StringUtils.isNotBlank(xrayProxy)) {
                proxyDescriptor = configService.getDescriptor().getProxy(xrayProxy);
            }
        }
        return Optional.ofNullable(proxyDescriptor);
    }

    private Optional<ProxyDescriptor> getSytemDefaultProxy() {
        ProxyDescriptor defaultProxy = configService.getDescriptor().getDefaultProxy();
        return Optional.ofNullable(defaultProxy);
    }

    // Null when there is no Xray config.
    @Override
    public String getXrayBaseUrl() {
        XrayDescriptor xrayConfig = getXrayConfig();
        return xrayConfig == null ? null : xrayConfig.getBaseUrl();
    }

    // Folders never produce an event. The first handler bean whose handles() accepts the target
    // path decides, and an unknown event type returns null even if later handlers would accept the
    // path.
    @Override
    @Nullable
    public XrayEvent createXrayEvent(@Nullable ItemInfo sourceItem, @Nonnull ItemInfo targetItem, String eventType) {
        if (targetItem.isFolder()) {
            return null;
        }
        // Both items are cast to FileInfo; a null source passes through the cast.
        XrayEventDetails eventDetails = new XrayEventDetails((FileInfo) sourceItem, (FileInfo) targetItem, eventType,
                System.currentTimeMillis());
        for (XrayHandler handler : ContextHelper.get().beansForType(XrayHandler.class).values()) {
            if (handler.handles(targetItem.getRepoPath())) {
                switch (eventType) {
                    case "created":
                        return handler.createDeployEvent(eventDetails);
                    case "deleted":
                        return handler.createDeleteEvent(eventDetails);
                    case "copied":
                        return handler.createCopyEvent(eventDetails);
                    case "moved":
                        return handler.createMoveEvent(eventDetails);
                    default:
                        log.debug("No Xray event of type '{}'", eventType);
                        return null;
                }
            }
        }
        // No handler accepted the path.
        return null;
    }

    // Delegates to the single build-handler bean, stamping the event with the current time.
    @Override
    public XrayEvent createBuildXrayEvent(Build build, String eventType) {
        return ContextHelper.get().beanForType(XrayBuildHandler.class).createBuildEvent(build.getName(),
                build.getNumber(), eventType, System.currentTimeMillis());
    }

    // Pending, Indexing and Indexed all count; Scanned does not, nor does a missing item or
    // property.
    @Override
    public boolean isItemIndexed(RepoPath path) {
        String status = getIndexStatus(path);
        return INDEX_STATUS_PENDING.equals(status) || INDEX_STATUS_INDEXING.equals(status)
                || INDEX_STATUS_INDEXED.equals(status);
    }

    @Override
    public boolean isItemScanned(RepoPath path) {
        return INDEX_STATUS_SCANNED.equals(getIndexStatus(path));
    }

    // Unreadable JSON is logged at debug and ignored. Only item events that are not deletions mark
    // their repo path as Indexing, since a deleted item has no path to tag.
    @Override
    public void markIndexingArtifact(String event) {
        XrayEvent xrayEvent;
        try {
            xrayEvent = JacksonReader.bytesAsClass(event.getBytes(), XrayEvent.class);
        } catch (IOException e) {
            log.debug("Can't read Xray event " + event, e);
            return;
        }
        // build events are about no stored item
        if (StringUtils.isEmpty(xrayEvent.getBuildName()) && !"deleted".equals(xrayEvent.getEventType())) {
            setIndexStatus(new RepoPathImpl(xrayEvent.getRepoKey(), xrayEvent.getPath()), INDEX_STATUS_INDEXING);
        }
    }

    // Clearing the mark removes the property only on existing items; setting it goes through
    // setIndexStatus, which also skips missing items.
    @Override
    public void markPendingArtifact(RepoPath path, boolean pending) {
        if (pending) {
            setIndexStatus(path, INDEX_STATUS_PENDING);
        } else if (repoService.exists(path)) {
            ContextHelper.get().beanForType(PropertiesService.class).deleteProperty(path, INDEX_STATUS_PROPERTY);
        }
    }

    // The repoKey only appears in the log: the whole download-status cache is reset, for every
    // repository.
    @Override
    public void removeAllBlockedStatus(String repoKey) {
        // the client keeps the download-block answers of all repositories in one cache
        if (xrayClientAvailable()) {
            log.debug("Forgetting the Xray download-block answers, of {} among them", repoKey);
            xrayClient.downloadStatus().reset();
        }
    }

    // Null when the item is missing or has no status property; with several values, the first is
    // taken.
    @Nullable
    private String getIndexStatus(RepoPath path) {
        return repoService.exists(path) ? repoService.getProperties(path).getFirst(INDEX_STATUS_PROPERTY) : null;
    }

    // Deleting before adding leaves exactly one status value; missing items are skipped.
    private void setIndexStatus(RepoPath path, String status) {
        if (repoService.exists(path)) {
            PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
            propertiesService.deleteProperty(path, INDEX_STATUS_PROPERTY);
            propertiesService.addProperty(path, null, new Property(INDEX_STATUS_PROPERTY), status);
        }
    }

    // The field is cleared in a finally block, so even if close fails the next initIfNeeded sees
    // no client and builds a new one.
    public void destroy() {
        if (xrayClient != null) {
            try {
                xrayClient.close();
            } finally {
                this.xrayClient = null;
            }
        }
    }
}
