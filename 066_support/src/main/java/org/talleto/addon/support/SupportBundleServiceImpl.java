/*
 * Manages support bundles kept in the support bundle repository: generating them, listing them,
 * downloading them as ZIP archives, and deleting or pruning them. Generation runs every registered
 * microservice collector in parallel on a shared executor and can also propagate the request to
 * other nodes through the HA addon. A CountDownLatch and a concurrent result set join the two
 * paths. The combined results become a service manifest JSON whose status the listing APIs read
 * back through AQL queries. Full generation holds a conflict guard taken from the HA common addon,
 * so only one such request runs at a time.
 */
package org.talleto.addon.support;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.support.collectors.MicroserviceSupportBundleCollector;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.api.download.FolderDownloadService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.common.StatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.SupportBundleRepoDescriptor;
import org.talleto.download.FolderDownloadException;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.security.access.AccessService;
import org.talleto.support.core.bundle.SupportBundleService;
import org.talleto.support.manifest.NodeManifestFactory;
import org.talleto.support.manifest.ServiceManifest;
import org.talleto.support.rest.model.GenerateSupportBundleResponse;
import org.talleto.support.rest.model.ListSupportBundlesResponse;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.support.common.core.exceptions.BundleGenerationException;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleGenerationResult;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Support bundle REST APIs handler
 */
@Service
public class SupportBundleServiceImpl implements SupportBundleService {

    private static final Logger log = LoggerFactory.getLogger(SupportBundleServiceImpl.class);

    /**
     * Reused as the message text of several BundleGenerationException failures, not only lock
     * conflicts.
     */
    private static final String CONFLICT_MSG = "Conflict: another support content collection process already running";
    private static final String SERVICE_MANIFEST_JSON = "service_manifest.json";
    /**
     * Path segment placed after the bundle id in per-service bundle folders; findArtifact also
     * uses it as a wildcard filter on item paths.
     */
    private static final String ARTIFACTORY_SUPPORT_BUNDLE_SERVICE_PREFIX = "jfrt";
    private static final String REPO_PATH_SEPARATOR = Character.toString('/');

    /**
     * Volatile because getConflictGuard initialises it lazily with double-checked locking; without
     * volatile another thread could see a partly built reference.
     */
    private volatile ConflictGuard conflictGuard;
    private AddonsManager addonsManager;
    private InternalRepositoryService internalRepositoryService;
    private AccessService accessService;
    private FolderDownloadService folderDownloadService;
    private CachedThreadPoolTaskExecutor cachedThreadPoolTaskExecutor;
    private AqlService aqlService;
    private JsonUtils jacksonMapper;
    /**
     * Filled once at construction; its size fixes the latch count in collectAndUpload, so
     * collectors registered later are never run.
     */
    private Map<String, MicroserviceSupportBundleCollector> microservicesCollectors;

    @Autowired
    public SupportBundleServiceImpl(AddonsManager addonsManager, InternalRepositoryService internalRepositoryService,
                                    AccessService accessService,
                                    FolderDownloadService folderDownloadService,
                                    CachedThreadPoolTaskExecutor cachedThreadPoolTaskExecutor,
                                    JsonUtils jacksonMapper,
                                    AqlService aqlService) {
        this.addonsManager = addonsManager;
        this.internalRepositoryService = internalRepositoryService;
        this.accessService = accessService;
        this.folderDownloadService = folderDownloadService;
        this.cachedThreadPoolTaskExecutor = cachedThreadPoolTaskExecutor;
        this.jacksonMapper = jacksonMapper;
        this.aqlService = aqlService;
        // Collectors come from the application context rather than from injection, so this
        // constructor needs ContextHelper to be ready when the bean is built.
        this.microservicesCollectors = ContextHelper.get().beansForType(MicroserviceSupportBundleCollector.class);
    }

    @Override
    public String getBundleInfo(NodeManifest nodeManifest, String artifactoryBaseUrl) {
        // Building the path also creates the manifest folder, so even this read-only call can
        // create empty folders for unknown bundle ids.
        RepoPath path = serviceManifestRepoPath(nodeManifest);
        String content = internalRepositoryService.getStringContent(path);
        // No manifest yet, or an empty one, gives null rather than an error.
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        try {
            ServiceManifest serviceManifest = jacksonMapper.readValue(content, ServiceManifest.class);
            // prepareResult fills the bundle's download URL and then returns the bundle config,
            // not the whole manifest.
            return prepareResult(serviceManifest.getBundleInfo(), artifactoryBaseUrl, nodeManifest);
        } catch (Exception e) {
            log.error("Failed to read manifest");
            // Any read or parse failure is wrapped so callers see an unchecked exception; the log
            // line leaves out the cause.
            throw new IllegalStateException(e);
        }
    }


    @Override
    public String uiListBundles() {
        List<ArtifactoryNodeManifestBundleInfo> bundlesInfo = getNodeManifestBundleInfos().stream()
                .map(ArtifactoryNodeManifestBundleInfo::new)
                .collect(Collectors.toList());
        // Same data as listBundles, but each entry is wrapped for the UI and sent as a bare array
        // with no count.
        return jacksonMapper.valueToString(bundlesInfo, true);
    }


    @Override
    public String listBundles() {
        List<NodeManifestBundleInfo> bundlesInfo = getNodeManifestBundleInfos();
        return jacksonMapper.valueToString(new ListSupportBundlesResponse(bundlesInfo, bundlesInfo.size()), true);
    }

    private List<NodeManifestBundleInfo> getNodeManifestBundleInfos() {
        // Finds every manifest file under a path containing the prefix segment; each match is one
        // bundle per service.
        AqlApiItem query = findArtifact(SERVICE_MANIFEST_JSON);
        return execBundlesListQuery(query);
    }

    @Override
    public String generateClusterNodeSupportBundle(SupportBundleConfig bundleConfig) {
        // Unlike generateSupportBundle, this skips the range check, the lock and the manifest
        // uploads. It passes notifyOtherNodes=false, so nothing is propagated further, and it
        // returns the manifest built from local results.
        NodeManifest nodeManifest = NodeManifestFactory.newNodeManifest(bundleConfig, accessService.getArtifactoryServiceId());
        Set<SupportBundleGenerationResult> results = collectAndUpload(bundleConfig, nodeManifest, false);
        ServiceManifest serviceManifest = createServiceManifest(bundleConfig, nodeManifest, results);
        return jacksonMapper.valueToString(serviceManifest);
    }


    @Override
    public String generateSupportBundle(SupportBundleConfig bundleConfig, String artifactoryBaseUrl) {

        NodeManifest nodeManifest = NodeManifestFactory.newNodeManifest(bundleConfig, accessService.getArtifactoryServiceId());
        // Validated before the lock, so a bad request fails with 400 without waiting for a slot.
        validateLogsRange(bundleConfig, nodeManifest);
        boolean locked = false;
        try {
            // Waits up to waitForSlotBeforeWithdraw seconds; a false return means another
            // generation holds the guard, which becomes a 409.
            if (!getConflictGuard().tryToLock(ConstantValues.waitForSlotBeforeWithdraw.getInt(), TimeUnit.SECONDS)) {
                getLog().warn(CONFLICT_MSG);
                throw new BundleGenerationException(
                        SupportBundleGenerationResult.builder()
                                .statusCode(409)
                                .result(BundleCreationStatus.FAILURE)
                                .nodeManifest(nodeManifest)
                                .build(),
                        CONFLICT_MSG);
            }
            // Set only after a successful lock so the finally block never unlocks a guard this
            // call did not acquire.
            locked = true;
            Set<SupportBundleGenerationResult> results = Sets.newHashSet();

            // First upload uses an empty result set, so setStatusOnManifest records IN_PROGRESS
            // and the bundle is listed while collection runs.
            uploadServiceManifest(bundleConfig, nodeManifest, results);

            // Blocks until every collector and the cluster step have counted down or the timeout
            // passes.
            results.addAll(collectAndUpload(bundleConfig, nodeManifest, true));

            // Second upload overwrites the manifest at the same path with the final FAILURE or
            // SUCCESS status.
            uploadServiceManifest(bundleConfig, nodeManifest, results);

            // Mutates bundleConfig so the response below carries the service id and download URL.
            setArtifactoryBundle(nodeManifest, artifactoryBaseUrl, bundleConfig);
        } catch (InterruptedException e) {
            log.error("Failed to acquire lock for Support Bundle", e);
            // Restores the interrupt flag before turning the interruption into a 500 failure.
            Thread.currentThread().interrupt();
            throw new BundleGenerationException(
                    SupportBundleGenerationResult.builder()
                            .statusCode(500)
                            .result(BundleCreationStatus.FAILURE)
                            .nodeManifest(nodeManifest)
                            .build(),
                    "Failed to acquire lock for Support Bundle");
        } finally {
            if (locked) {
                getConflictGuard().unlock();
            }
        }

        return jacksonMapper.valueToString(new GenerateSupportBundleResponse(bundleConfig.getId(),
                bundleConfig.getArtifactory()), true);
    }

    private Set<SupportBundleGenerationResult> collectAndUpload(SupportBundleConfig bundleConfig,
                                                                NodeManifest nodeManifest,
                                                                boolean notifyOtherNodes) {

        // Concurrent because collector tasks add to it from pool threads while the calling thread
        // adds cluster results.
        Set<SupportBundleGenerationResult> results = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // One count per local collector plus one for the cluster collection
        CountDownLatch latch = new CountDownLatch(microservicesCollectors.keySet().size() + 1);
        List<Callable<Boolean>> collectionTasks = createCurrentNodeCollectionTasks(bundleConfig, nodeManifest, latch, notifyOtherNodes, results);

        // Submitted first so local collection overlaps with the synchronous cluster propagation on
        // this thread.
        submitTasks(collectionTasks);

        collectFromClusterIfNeeded(bundleConfig, latch, notifyOtherNodes, results);

        try {
            // On timeout only an error is logged and the partial set is returned; tasks still
            // running keep adding to that same set afterwards.
            boolean await = latch.await(ConstantValues.contentCollectionAwaitTimeout.getInt(), TimeUnit.MINUTES);
            if (!await) {
                log.error("Support bundle collection has exceeded the max time defined");
            }
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting to collectors", e);
        }

        return results;
    }

    @Override
    public FolderDownloadResult downloadBundleArchive(String bundleId) {
        // Layout is <bundleId>/<prefix>/<formatted service id> inside the support bundle
        // repository.
        RepoPath pathToDownload = artifactoryBundlePath(bundleId);
        if (internalRepositoryService.exists(pathToDownload)) {
            // Zips the whole service folder with no size limit.
            return folderDownloadService.downloadFolderNoLimit(pathToDownload, ArchiveType.ZIP, false);
        }
        log.error("Missing Support bundle: {}", bundleId);
        throw new FolderDownloadException("Couldn't find Artifactory support bundle: " + bundleId, 404);
    }

    private RepoPath artifactoryBundlePath(String bundleId) {
        return RepoPathFactory.create(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME,
                String.join(REPO_PATH_SEPARATOR, bundleId, ARTIFACTORY_SUPPORT_BUNDLE_SERVICE_PREFIX,
                        accessService.getArtifactoryServiceId().getFormattedName()));
    }

    @Override
    public StatusHolder deleteBundle(String id) {
        // Removes only this service's folder for the bundle, not the bundle id folder.
        return internalRepositoryService.undeploy(artifactoryBundlePath(id));
    }

    @Override
    public boolean deleteArchive(String bundleName) {

        AqlApiItem query = findArtifact(bundleName);
        // Matches by exact file name under any path containing the prefix, so bundle names must be
        // unique across bundles.
        AqlEagerResult<AqlItem> aqlItemAqlEagerResult = aqlService.executeQueryEager(query);
        List<AqlItem> results = aqlItemAqlEagerResult.getResults();

        int size = results.size();
        if (size > 1) {
            // More than one match is treated as an ambiguous name and throws instead of deleting.
            log.warn("Found more than {} support bundles matching: {}", size, bundleName);
            throw new IllegalStateException("Multiple support bundle matching archive bundleName");
        }
        if (size < 1) {
            String msg = "Couldn't find any matching support bundle";
            log.error(msg);
            return false;
        }
        AqlItem aqlItem = results.get(0);

        // The result is true only when the undeploy status code equals -1.
        return internalRepositoryService.undeploy(RepoPathFactory.create(aqlItem.getRepo(),
                aqlItem.getPath() + "/" + aqlItem.getName())).getStatusCode() == -1;
    }

    @Override
    public FolderDownloadResult downloadByBundleName(String bundleName) {
        AqlApiItem query = findArtifact(bundleName);
        AqlEagerResult<AqlItem> aqlItemAqlEagerResult = aqlService.executeQueryEager(query);
        List<AqlItem> results = aqlItemAqlEagerResult.getResults();

        int size = results.size();
        if (size > 1) {
            log.warn("Found more than {} support bundles matching: {}", size, bundleName);
            throw new IllegalStateException("Multiple support bundle matching archive name");
        }
        if (size < 1) {
            throw new FolderDownloadException("Couldn't find Artifactory support bundle: " + bundleName, 404);
        }
        AqlItem aqlItem = results.get(0);
        // The bundle id is the first path segment of the match; for a path "abc/<prefix>/svc" this
        // downloads bundle "abc".
        return downloadBundleArchive(PathUtils.getFirstPathElement(aqlItem.getPath()));
    }

    @Override
    public boolean isSupportBundlesRepo(String repoKey) {
        RepoDescriptor descriptor = internalRepositoryService.repoDescriptorByKey(repoKey);
        // All three checks must hold: the key is the support repo name, a descriptor exists, and
        // its type is Support.
        return SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME.equals(repoKey) &&
                descriptor != null && RepoType.Support.equals(descriptor.getType());
    }

    @Override
    public void cleanup() {
        // Lists the bundle id folders directly under the repo root, oldest modified first.
        AqlApiItem asc = AqlApiItem.create()
                .filter(AqlBase.and(AqlApiItem.repo().equal(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME),
                        AqlApiItem.type().equal(AqlItemTypeEnum.folder.toString()), AqlApiItem.depth().equals(1)))
                .addSortElement(AqlApiItem.modified()).asc();
        AqlEagerResult<AqlItem> aqlItemAqlEagerResult = aqlService.executeQueryEager(asc);
        List<AqlItem> results = aqlItemAqlEagerResult.getResults();

        int size = results.size();
        // A retention count of zero or less disables cleanup entirely.
        int retentionCount = ConstantValues.supportBundlesRetentionCount.getInt();
        Iterator<AqlItem> iterator = results.iterator();
        // Oldest bundles come first, delete until only the retention count is left
        while (retentionCount > 0 && size > retentionCount) {
            if (!iterator.hasNext()) {
                break;
            }
            log.info("Starting bundles cleanup");
            // The cast assumes the eager AQL rows are full row objects.
            AqlBaseFullRowImpl next = (AqlBaseFullRowImpl) iterator.next();
            // The name alone is used as the path, which relies on the depth-1 filter placing these
            // folders at the repo root.
            String path = next.getName();
            log.debug("Deleting {}", path);
            BasicStatusHolder statusHolder = internalRepositoryService.undeploy(RepoPathFactory.create(next.getRepo(), path));
            // A failed delete is only logged; size is still decremented, so failures count toward
            // the number removed.
            if (statusHolder.hasErrors()) {
                log.error(statusHolder.getStatusMsg());
            }
            size--;
        }
    }

    @Override
    public void deleteAll() {
        // Skipped when the support addon is disabled; otherwise the empty path undeploys
        // everything in the repository.
        if (addonsManager.addonByType(SupportAddon.class).isSupportAddonEnabled()) {
            internalRepositoryService.undeployMultiTransaction(
                    RepoPathFactory.create(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME, ""));
        }
    }

    private void setArtifactoryBundle(NodeManifest nodeManifest, String artifactoryBaseUrl,
                                      SupportBundleConfig supportBundleConfig) {
        // Gives <baseUrl>/<support repo>/<bundle id>/<service type>/<service id>;
        // artifactoryBaseUrl is used as given, so a trailing slash yields a double slash.
        String bundleUrl = String.format("%s/%s/%s/%s/%s",
                artifactoryBaseUrl,
                SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME,
                supportBundleConfig.getId(),
                nodeManifest.getServiceType(), nodeManifest.getServiceId()
        );

        supportBundleConfig.setArtifactory(SupportBundleConfig.Artifactory.builder()
                .serviceId(nodeManifest.getServiceId())
                .bundleUrl(bundleUrl)
                .build());
    }

    private void submitTasks(Collection<Callable<Boolean>> tasks) {
        // Wraps the pool so each task runs with the caller's security context; the returned
        // futures are dropped and results come back only through the shared set and latch.
        DelegatingSecurityContextAsyncTaskExecutor asyncTaskExecutor = new DelegatingSecurityContextAsyncTaskExecutor(cachedThreadPoolTaskExecutor, SecurityContextHolder.getContext());
        tasks.forEach(asyncTaskExecutor::submit);
    }

    private List<Callable<Boolean>> createCurrentNodeCollectionTasks(SupportBundleConfig bundleConfig, NodeManifest nodeManifest,
                                                                     CountDownLatch latch, boolean notifyOtherNodes, Set<SupportBundleGenerationResult> results) {
        return createServiceCollectionTask(bundleConfig, nodeManifest, latch, notifyOtherNodes, results);

    }

    private List<Callable<Boolean>> createServiceCollectionTask(SupportBundleConfig bundleConfig, NodeManifest nodeManifest,
                                                                CountDownLatch latch,
                                                                boolean notifyOtherNodes, Set<SupportBundleGenerationResult> results) {
        List<Callable<Boolean>> collectionTasks = Lists.newArrayList();
        // One task per collector; each shares the same config, manifest, latch and result set.
        microservicesCollectors.values().forEach(collector -> collectionTasks.add(() -> {
            String collectorName = collector.getClass().getSimpleName();
            try {
                log.debug("Starting {} collector", collectorName);
                results.addAll(collector.collectAndUpload(bundleConfig, nodeManifest, notifyOtherNodes));
            } catch (Exception e) {
                log.error("Support bundle collector {} failed", collectorName, e);
                // A throwing collector is recorded as a 500 FAILURE result, which later makes the
                // whole manifest status FAILURE.
                results.add(SupportBundleGenerationResult.builder()
                        .statusCode(500)
                        .result(BundleCreationStatus.FAILURE)
                        .nodeManifest(nodeManifest)
                        .build());
                return false;
            } finally {
                log.debug("Finished {} collector", collectorName);
                // Counting down in finally ensures the latch is released on both success and
                // failure, so the await does not wait out the full timeout.
                latch.countDown();
            }
            return true;
        }));

        return collectionTasks;
    }

    private String prepareResult(SupportBundleConfig bundleConfig, String artifactoryBaseUrl, NodeManifest nodeManifest) {
        setArtifactoryBundle(nodeManifest, artifactoryBaseUrl, bundleConfig);
        return jacksonMapper.valueToString(bundleConfig, true);
    }

    private void collectFromClusterIfNeeded(SupportBundleConfig bundleInfo, CountDownLatch latch,
                                            boolean notifyOtherNodes, Set<SupportBundleGenerationResult> results) {
        try {
            // Propagation happens only when HA is enabled and the caller asked for it.
            if (addonsManager.addonByType(HaAddon.class).isHaEnabled() && notifyOtherNodes) {
                log.debug("Collecting from cluster");
                results.addAll(collectSupportBundlesFromNodes(bundleInfo));
            }
        } finally {
            log.debug("Finished collecting from cluster");
            // Counts down in finally even when HA is off or propagation throws; the exception
            // still reaches collectAndUpload's caller.
            latch.countDown();
        }
    }

    private List<SupportBundleGenerationResult> collectSupportBundlesFromNodes(SupportBundleConfig bundleInfo) {
        String payload = jacksonMapper.valueToString(bundleInfo);
        // 60 × 60 × 1000 = 3,600,000 ms, a one-hour timeout given to the propagation call.
        int hourInMills = 60 * 60 * 1000;
        return addonsManager.addonByType(HaAddon.class).propagateGenerateSupportBundle(payload, hourInMills);
    }

    private void uploadServiceManifest(SupportBundleConfig info, NodeManifest nodeManifest, Set<SupportBundleGenerationResult> results) {
        ServiceManifest serviceManifest = createServiceManifest(info, nodeManifest, results);
        byte[] bytes;
        try {
            // A serialization failure is logged and the upload silently skipped, leaving any
            // earlier manifest in place.
            bytes = jacksonMapper.valueToByteArray(serviceManifest);
        } catch (JsonParsingException e) {
            log.error("Failed to generate service manifest", e);
            return;
        }
        RepoPath path = serviceManifestRepoPath(nodeManifest);

        try {
            // Saving at the same path replaces the IN_PROGRESS manifest on the second call in
            // generateSupportBundle.
            internalRepositoryService.saveFileInternal(path, new ByteArrayInputStream(bytes));
        } catch (RepoRejectException | IOException e) {
            log.error("Failed to upload bundle manifest", e);
            throw new BundleGenerationException(
                    SupportBundleGenerationResult.builder()
                            .statusCode(500)
                            .result(BundleCreationStatus.FAILURE)
                            .nodeManifest(nodeManifest)
                            .build(),
                    CONFLICT_MSG);
        }
    }

    private ServiceManifest createServiceManifest(SupportBundleConfig info, NodeManifest nodeManifest, Set<SupportBundleGenerationResult> results) {
        ServiceManifest serviceManifest = new ServiceManifest();
        Map<String, Map<String, String>> microservicesStatus = getMicroServicesStatus(results);
        serviceManifest.setMicroservices(microservicesStatus);
        // Must run before the next line, which copies the computed status back into the bundle
        // config.
        setStatusOnManifest(serviceManifest, results);
        // Mutates the caller's config, so the stored bundle info and later responses carry the
        // same status.
        info.setStatus(BundleCreationStatus.fromJson(serviceManifest.getStatus()));
        serviceManifest.setBundleInfo(info);
        serviceManifest.setServiceType(nodeManifest.getServiceType());
        serviceManifest.setServiceId(nodeManifest.getServiceId());
        return serviceManifest;
    }

    private Map<String, Map<String, String>> getMicroServicesStatus(Set<SupportBundleGenerationResult> results) {
        // Maps microservice name to a map of node id to result status.
        Map<String, Map<String, String>> statuses = new HashMap<>();
        for (SupportBundleGenerationResult result : results) {
            if (result.getMicroServices() != null) {
                // Each listed microservice gets this result's overall status for its node; the
                // values of getMicroServices are not read.
                result.getMicroServices().keySet().forEach(serviceName -> {
                    addStatus(statuses, result, serviceName);
                });
            } else {
                // With no microservice map, the node manifest's microservice name is used; null or
                // "null" names are dropped in addStatus.
                String microServiceName = result.getNodeManifest().getMicroserviceName();
                addStatus(statuses, result, microServiceName);
            }
        }
        return statuses;
    }

    private void addStatus(Map<String, Map<String, String>> statuses, SupportBundleGenerationResult result, String microServiceName) {
        if (statuses.containsKey(microServiceName)) {
            // The same node id reported twice for one microservice keeps only the last result seen
            // in set iteration order.
            statuses.get(microServiceName).put(result.getNodeId(), result.getResult().toString());
        } else {
            Map<String, String> map = new HashMap<>();
            map.put(result.getNodeId(), result.getResult().toString());
            // Checked only when creating an entry; since null is never inserted, such names never
            // reach the branch above.
            if (microServiceName != null && !microServiceName.equals("null")) {
                statuses.put(microServiceName, map);
            }
        }
    }

    private void setStatusOnManifest(ServiceManifest serviceManifest, Set<SupportBundleGenerationResult> results) {
        Optional<SupportBundleGenerationResult> failure = results.stream()
                .filter(r -> BundleCreationStatus.FAILURE.equals(r.getResult()))
                .findAny();
        String status;
        if (failure.isPresent()) {
            status = BundleCreationStatus.FAILURE.toString();
        } else {
            // Any FAILURE wins; otherwise an empty set means IN_PROGRESS and any non-empty set
            // means SUCCESS, whatever the other statuses are.
            status = results.isEmpty() ? BundleCreationStatus.IN_PROGRESS.toString() : BundleCreationStatus.SUCCESS.toString();
        }
        serviceManifest.setStatus(status);
    }

    private RepoPath serviceManifestRepoPath(NodeManifest nodeManifest) {
        // Layout is <bundleId>/<service type>/<service id>/service_manifest.json.
        String path = String.join(REPO_PATH_SEPARATOR,
                nodeManifest.getBundleInfo().getId(), nodeManifest.getServiceType(), nodeManifest.getServiceId());
        RepoPath folderPath = new RepoPathImpl(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME, path);
        // Creates the folder as a side effect, which uploadServiceManifest relies on before
        // saving.
        internalRepositoryService.mkdirs(folderPath);
        return new RepoPathImpl(folderPath, SERVICE_MANIFEST_JSON);
    }

    private List<NodeManifestBundleInfo> execBundlesListQuery(AqlApiItem query) {
        // An empty ServiceManifest used as a sentinel; parsed manifests equal to it are skipped.
        ServiceManifest fallback = new ServiceManifest();
        return aqlService
                .executeQueryEager(query)
                .getResults()
                .stream()
                .map(AqlItem::getPath)
                .map(path -> String.join(REPO_PATH_SEPARATOR, path, SERVICE_MANIFEST_JSON))
                .map(path -> new RepoPathImpl(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME, path))
                .map(internalRepositoryService::getStringContent)
                .map(content -> jacksonMapper.readValue(content, ServiceManifest.class))
                .filter(manifest -> !Objects.equals(manifest, fallback))
                .filter(Objects::nonNull)
                .map(manifest -> {
                    SupportBundleConfig info = manifest.getBundleInfo();
                    return new NodeManifestBundleInfo(info.getId(), info.getName(), info.getDescription(),
                            info.getCreated(), info.getStatus().toString());
                }).collect(Collectors.toList());
    }

    private AqlApiItem findArtifact(String name) {
        return AqlApiItem.create().filter(
                AqlBase.and(AqlApiItem.repo().equal(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME),
                        AqlApiItem.path().matches("*" + ARTIFACTORY_SUPPORT_BUNDLE_SERVICE_PREFIX + "*"),
                        AqlApiItem.name().equal(name)));
    }

    private void validateLogsRange(SupportBundleConfig bundleConfig, NodeManifest nodeManifest) {
        SupportBundleParameters.Logs logs = bundleConfig.getParameters().getLogs();
        // When logs are included both dates are required, and equal start and end dates are
        // accepted.
        if (logs.isInclude() && (logs.getStartDate() == null || logs.getEndDate() == null ||
                logs.getStartDate().isAfter(logs.getEndDate()))) {
            String errMsg = "Invalid logs range";
            getLog().error(errMsg);
            throw new BundleGenerationException(
                    SupportBundleGenerationResult.builder()
                            .statusCode(400)
                            .result(BundleCreationStatus.FAILURE)
                            .nodeManifest(nodeManifest)
                            .build(),
                    errMsg);
        }
    }

    protected static Logger getLog() {
        return log;
    }

    private ConflictGuard getConflictGuard() {
        // Double-checked locking with the volatile field; the guard is looked up once from the HA
        // common addon on first use.
        if (conflictGuard == null) {
            synchronized (this) {
                if (conflictGuard == null) {
                    conflictGuard = addonsManager.addonByType(HaCommonAddon.class)
                            .getConflictGuard("supportBundleSemaphore");
                }
            }
        }
        return conflictGuard;
    }
}
