/*
 * Keeps Conda repodata metadata current for local repositories and for the virtual repositories
 * that include them. Artifact index events are buffered in a concurrent map keyed by their parent
 * folder and turned into work items. Those items are run through the bean looked up in the
 * application context (advice()) rather than directly on this instance. Each run marks a
 * per-repository work context as system, indexes the local folder, then either rebuilds merged
 * virtual repodata or patches it with the added or removed packages, writing repodata.json and
 * current_repodata.json. Full reindexing finds package folders with AQL, and an upgrade conversion
 * schedules an async reindex of every local Conda repository.
 */
package org.talleto.addon.conda;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.conda.repo.CondaVirtualRepositoryHandler;
import org.talleto.addon.conda.repomd.CondaArtifactoryService;
import org.talleto.addon.conda.repomd.CondaPackageWorkContext;
import org.talleto.addon.conda.workqueue.CondaRecalculateMetadataWorkItem;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.spring.Reloadable;
import org.talleto.version.ArtifactoryVersionProvider;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaIndexEvent;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.model.RepoData;
import org.jalrenor.repomd.conda.model.RepoDataPackage;
import org.jalrenor.repomd.conda.utils.CondaUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the CondaService bean and initialized only after InternalRepositoryService, which
 * every repository lookup here depends on.
 */
@Component
@Reloadable(beanClass = CondaService.class, initAfter = InternalRepositoryService.class)
public class CondaServiceImpl implements CondaService {

    private static final Logger log = LoggerFactory.getLogger(CondaServiceImpl.class);
    private final InternalRepositoryService repoService;
    private final AqlService aqlService;
    private final SecurityService securityService;
    /**
     * Pending events grouped by the parent folder of their artifact, or by the artifact path
     * itself when it sits at the repository root. For example, linux-64/foo-1.0.tar.bz2 in repo
     * conda-local is keyed by conda-local:linux-64. The map and its sets are concurrent because
     * request threads add events while async work items drain them.
     */
    Map<RepoPath, Set<CondaIndexEvent>> indexEvents = Maps.newConcurrentMap();

    @Autowired
    public CondaServiceImpl(InternalRepositoryService repoService, AqlService aqlService,
                            SecurityService securityService) {
        this.repoService = repoService;
        this.aqlService = aqlService;
        this.securityService = securityService;
    }

    @Override
    public void requestMetadataCalculation(CondaIndexEvent event) {
        // The event is stored before the work item is queued, so the async run always finds it
        // under the key the work item carries.
        log.trace("Requesting metadata calculation for artifact {}", event.getArtifact().getPath());
        CondaRecalculateMetadataWorkItem condaRecalculateWorkItem = indexEventToWorkItem(event);
        addEventToEventMap(event);
        advice().calculateCondaMetadataAsync(condaRecalculateWorkItem);
    }

    /**
     * The folder chosen here must match the key chosen in addEventToEventMap; the async run reads
     * pending events by this path, and a mismatch would make it look up a different entry.
     */
    CondaRecalculateMetadataWorkItem indexEventToWorkItem(CondaIndexEvent condaIndexEvent) {
        String repoKey = condaIndexEvent.getArtifact().getRepoId();
        String artifactPath = condaIndexEvent.getArtifact().getPath();
        RepoPath artifactRepoPath = RepoPathFactory.create(repoKey, artifactPath);
        if (artifactRepoPath.getParent() == null) {
            return new CondaRecalculateMetadataWorkItem(artifactRepoPath, condaIndexEvent.getType());
        }
        return new CondaRecalculateMetadataWorkItem(artifactRepoPath.getParent(), condaIndexEvent.getType());
    }

    @Override
    public void reindexRepository(String repoKey, boolean async) {
        log.info("Starting metadata re-index on repository {}", repoKey);
        LocalRepoDescriptor localRepoDescriptor = repoService.localRepoDescriptorByKey(repoKey);
        // A missing descriptor (unknown or non-local key) also falls into the exception branch
        // below.
        if (localRepoDescriptor != null && RepoType.Conda == localRepoDescriptor.getType()) {
            // If the AQL scan fails, the set is partial or empty and the reindex simply processes
            // fewer folders instead of throwing.
            Set<RepoPath> parentPaths = collectRepodataParents(repoKey);
            // Each folder becomes its own work item, and every item also rebuilds the virtual
            // repodata for the whole repository, so with N folders that merge runs N times.
            if (async) {
                parentPaths.stream()
                        .map(path -> new CondaRecalculateMetadataWorkItem(path, CondaIndexEvent.EventType.REINDEX))
                        .forEach(workItem -> advice().calculateCondaMetadataAsync(workItem));
            } else {
                // The sync branch runs every folder in the calling thread, so the completion log
                // below is only written once all of them are done.
                parentPaths.stream()
                        .map(path -> new CondaRecalculateMetadataWorkItem(path, CondaIndexEvent.EventType.REINDEX))
                        .forEach(workItem -> advice().calculateCondaMetadataSync(workItem));
                log.info("Finished re-index calculation on repository {}", repoKey);
            }
        } else {
            throw new IllegalArgumentException("Repository " + repoKey + " is not a Conda repository");
        }
    }

    @Override
    public void calculateCondaMetadataAsync(final CondaRecalculateMetadataWorkItem condaWorkItem) {
        String repoKey = condaWorkItem.getParentRepoPath().getRepoKey();
        CondaArtifactoryService condaArtifactoryService = createCondaArtifactoryService(repoKey);
        try {
            // The system flag is set on a fresh work context for this call and cleared in the
            // outer finally, so a failing index run cannot leave it set.
            condaArtifactoryService.getWorkContext().setSystem();
            if (condaWorkItem.getEventType() == CondaIndexEvent.EventType.REINDEX) {
                // A reindex has no single artifact, so the event carries a null artifact and the
                // folder path, and the whole folder is indexed.
                CondaIndexEvent condaIndexEvent =
                        new CondaIndexEvent(null, condaWorkItem.getParentRepoPath().getPath(),
                                condaWorkItem.getEventType());
                calculateMetadata(condaArtifactoryService, condaIndexEvent);
                updateVirtualRepositoriesRepodata(repoKey);
            } else {
                RepoPath eventsKey = condaWorkItem.getParentRepoPath();
                // Works on a snapshot so events added while this runs are not lost; they stay in
                // the map for a later work item. An entry for this key must already exist, since a
                // missing one makes the HashSet copy constructor throw NullPointerException.
                Set<CondaIndexEvent> parentIndexEvents = new HashSet<>(indexEvents.get(eventsKey));
                try {
                    parentIndexEvents.forEach(event -> calculateMetadata(condaArtifactoryService, event));
                    if (!parentIndexEvents.isEmpty()) {
                        // Virtual repodata is only patched when there was something to process; an
                        // empty snapshot leaves the virtual repos untouched.
                        updateAssociatedVirtualRepositoriesMetadata(parentIndexEvents);
                    }
                } finally {
                    //Remove all the indexEvents for each artifact that was processed
                    indexEvents.get(eventsKey).removeAll(parentIndexEvents);
                }
            }
            log.info("Finished async metadata calculation on path {}", condaWorkItem.getUniqueKey());
        } finally {
            condaArtifactoryService.getWorkContext().unsetSystem();
        }
    }

    @Override
    public void calculateCondaMetadataSync(CondaRecalculateMetadataWorkItem condaWorkItem) {
        String repoKey = condaWorkItem.getParentRepoPath().getRepoKey();
        CondaArtifactoryService condaArtifactoryService = createCondaArtifactoryService(repoKey);
        try {
            condaArtifactoryService.getWorkContext().setSystem();
            // Unlike the async path, the sync path ignores buffered events and always indexes the
            // whole folder, whatever the work item's event type.
            CondaIndexEvent condaIndexEvent = new CondaIndexEvent(null,
                    condaWorkItem.getParentRepoPath().getPath(),
                    condaWorkItem.getEventType());
            calculateMetadata(condaArtifactoryService, condaIndexEvent);
            updateVirtualRepositoriesRepodata(repoKey);
        } finally {
            condaArtifactoryService.getWorkContext().unsetSystem();
        }
    }

    /**
     * @param artifactRepoPath       The Repository path containing the artifact
     * @param indexer                The indexer used to build the package model
     * @return The RepoDataPackage model if exists, null otherwise
     */
    @Override
    public RepoDataPackage getCondaMetadataModel(RepoPath artifactRepoPath,
                                                 CondaArtifactoryService condaArtifactoryService,
                                                 CondaMetadataIndexer indexer) {
        // Only the path part of artifactRepoPath is used; the repository is whichever one
        // condaArtifactoryService was created for.
        Artifact artifact = condaArtifactoryService.artifact(artifactRepoPath.getPath());
        if (artifact != null) {
            return indexer.getRepoDataPackage(condaArtifactoryService, artifact);
        }
        return null;
    }

    @Override
    public void updateAssociatedVirtualRepositoriesMetadata(Set<CondaIndexEvent> associatedEvents) {
        // An empty set does nothing. The first event alone decides which virtual repos are
        // touched, which repodata path is patched and whether add or remove handling runs; this
        // relies on every event in the set sharing one parent folder, as events drained from one
        // map key do.
        associatedEvents.stream().findFirst().ifPresent(firstEvent -> {
            List<VirtualRepo> virtualReposContainingRepo = getAssociatedVirtualRepos(firstEvent);
            Artifact artifact = firstEvent.getArtifact();
            CondaMetadataIndexer indexer = new CondaMetadataIndexer();

            virtualReposContainingRepo.forEach(virtualRepo -> {
                RepoPath repoDataPath =
                        RepoPathFactory.create(virtualRepo.getKey(), CondaUtils.resolveRelativeRepoDataPathFromArtifact(
                                artifact, CondaUtils.RepoDataFileKind.REPO_DATA));
                // Read the repodata from the vrepo
                RepoData associatedVirtualRepoData = readVirtualRepoData(virtualRepo, repoDataPath);
                if (associatedVirtualRepoData != null) {
                    CondaMetadataIndexer condaMetadataIndexer = new CondaMetadataIndexer();
                    // For virt:linux-64/repodata.json the parent is linux-64; at the root it is
                    // the empty string, giving file paths like /repodata.json.
                    String parentPath = repoDataPath.getParent() != null ? repoDataPath.getParent().getPath() : "";
                    // Event types other than ADD and REMOVE, such as REINDEX, leave the virtual
                    // repo unchanged.
                    if (firstEvent.getType() == CondaIndexEvent.EventType.ADD) {
                        addPackageToVirtualRepoMetadata(associatedEvents, associatedVirtualRepoData, indexer);
                        // current_repodata.json is always derived from the patched full repodata,
                        // so both files stay consistent before they are written.
                        RepoData currentRepoData = condaMetadataIndexer.reindexCurrentRepoData(associatedVirtualRepoData, parentPath);
                        advice().persistBothMetadataFiles(virtualRepo.getKey(), parentPath, associatedVirtualRepoData, currentRepoData);
                    } else if (firstEvent.getType() == CondaIndexEvent.EventType.REMOVE) {
                        removePackageFromVirtualRepoMetadataIfNecessary(associatedEvents, virtualRepo, associatedVirtualRepoData);
                        RepoData currentRepoData = condaMetadataIndexer.reindexCurrentRepoData(associatedVirtualRepoData, parentPath);
                        advice().persistBothMetadataFiles(virtualRepo.getKey(), parentPath, associatedVirtualRepoData, currentRepoData);
                    }
                }
            });
        });
    }

    @Override
    public void persistBothMetadataFiles(String repoKey, String parentPath, RepoData repoData, RepoData currentRepoData) {
        // Both files are written at parentPath plus a fixed file name, so parentPath must not end
        // with a slash; linux-64 gives linux-64/repodata.json.
        getCondaVirtualRepositoryHandler().persistRepodataModel(
                RepoPathFactory.create(repoKey, parentPath + "/repodata.json"), repoData);

        getCondaVirtualRepositoryHandler().persistRepodataModel(
                RepoPathFactory.create(repoKey, parentPath + "/current_repodata.json"), currentRepoData);
    }

    /**
     * Rebuilds merged repodata for every virtual repo containing the local repo, at each relative
     * path where the local repo has a repodata.json, so a folder indexed in the local repo gets a
     * matching merged file in each virtual repo.
     */
    void updateVirtualRepositoriesRepodata(String repoKey) {
        CondaArtifactoryService condaArtifactoryService = createCondaArtifactoryService(repoKey);
        // The found artifacts are copied into an immutable list before the nested loops iterate
        // over them.
        ImmutableList<Artifact> artifacts = ImmutableList.copyOf(condaArtifactoryService.findArtifacts("",
                "repodata.json"));
        List<VirtualRepo> virtualReposContainingRepo = getAssociatedVirtualRepos(repoKey);
        artifacts.forEach(artifact -> {
            log.debug("Working on the following artifact: {}/{}", artifact.getRepoId(), artifact.getPath());
            virtualReposContainingRepo.forEach(virtualRepo -> {
                CondaVirtualRepositoryHandler condaVirtualRepositoryHandler =
                        new CondaVirtualRepositoryHandler(repoService);
                RepoPath repoDataRepoPath = RepoPathFactory.create(virtualRepo.getKey(), artifact.getPath());
                condaVirtualRepositoryHandler.createAndSaveMergedRepoData(repoDataRepoPath, virtualRepo);
            });
        });
    }

    List<VirtualRepo> getAssociatedVirtualRepos(CondaIndexEvent indexEvent) {
        return getAssociatedVirtualRepos(indexEvent.getArtifact().getRepoId());
    }

    /**
     * The key is resolved as a local repository descriptor, so this lookup is meant for local
     * repository keys.
     */
    List<VirtualRepo> getAssociatedVirtualRepos(String artifactRepoKey) {
        List<VirtualRepoDescriptor> associatedVirtualRepoDescriptors =
                repoService.getVirtualReposContainingRepo(repoService.localRepoDescriptorByKey(artifactRepoKey));
        return associatedVirtualRepoDescriptors.stream()
                .map(virtualRepoDescriptor -> repoService.virtualRepositoryByKey(virtualRepoDescriptor.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * A new handler is created on each call; handlers share no state between calls.
     */
    CondaVirtualRepositoryHandler getCondaVirtualRepositoryHandler() {
        return new CondaVirtualRepositoryHandler(repoService);
    }

    private void calculateMetadata(CondaArtifactoryService condaArtifactoryService, CondaIndexEvent condaIndexEvent) {
        // A new indexer is created for each event rather than shared across events.
        CondaMetadataIndexer condaMetadataIndexer = new CondaMetadataIndexer();
        condaMetadataIndexer.index(condaArtifactoryService, condaIndexEvent);
    }

    /**
     * Collects the directories that contain .conda or .tar.bz2 artifacts
     */
    Set<RepoPath> collectRepodataParents(String repoKey) {
        Set<RepoPath> parentPaths = Sets.newHashSet();
        AqlApiItem aqlQuery = createAqlQuery(repoKey);
        long queryStart = System.currentTimeMillis();
        // Try-with-resources closes the lazy result even when streaming fails part way.
        try (AqlLazyResult<AqlItem> aqlResult = aqlService.executeQueryLazy(aqlQuery)) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                    new AqlLazyObjectResultStreamer<FileInfoItemRow>(aqlResult, FileInfoItemRow.class);
            FileInfoItemRow row;
            while ((row = streamer.getRow()) != null) {
                if (".".equals(row.getPath())) {
                    parentPaths.add(RepoPathFactory.create(repoKey, null));
                } else {
                    parentPaths.add(RepoPathFactory.create(repoKey, row.getPath()));
                }
            }
        } catch (Exception e) {
            log.error("Unable to collect Conda artifacts for metadata calculation due to: " + e.getMessage(), e);
        }
        long queryEnd = System.currentTimeMillis();
        log.debug("Collecting Conda artifacts took: {} ms, Number of parent paths:{}, Repo:{}",
                queryEnd - queryStart, parentPaths.size(), repoKey);
        return parentPaths;
    }

    private AqlApiItem createAqlQuery(String repoKey) {
        // Matches names ending in .tar.bz2 or .conda in the given repo and returns only the path
        // field, which is all collectRepodataParents reads.
        return AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.or(
                                AqlApiItem.name().matches("*.tar.bz2"),
                                AqlApiItem.name().matches("*.conda"))
                ))
                .include(AqlApiItem.path());
    }

    CondaService advice() {
        // Calls such as calculateCondaMetadataAsync and persistBothMetadataFiles go through this
        // container bean rather than this, so the application context must be initialized when
        // they run.
        return ContextHelper.get().beanForType(CondaService.class);
    }

    void addEventToEventMap(CondaIndexEvent indexEvent) {
        RepoPath artifactRepoPath = RepoPathFactory.create(indexEvent.getArtifact().getRepoId(),
                indexEvent.getArtifact().getPath());
        RepoPath eventKey = artifactRepoPath.getParent() == null ? artifactRepoPath : artifactRepoPath.getParent();

        // putIfAbsent followed by get makes concurrent callers end up with the same set, so no
        // event is dropped when two threads add the first event for a folder at once.
        indexEvents.putIfAbsent(eventKey, Sets.newConcurrentHashSet());
        indexEvents.get(eventKey).add(indexEvent);
    }

    RepoData readVirtualRepoData(VirtualRepo virtualRepo, RepoPath repoDataRepoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(repoDataRepoPath);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        // The resource info is fetched before the existence check because the stream handle below
        // needs it.
        RepoResource resource = virtualRepo.getInfo(downloadRequestContext);
        if (virtualRepo.itemExists(repoDataRepoPath.getPath())) {
            try {
                InputStream mergedRepodateStream =
                        virtualRepo.getResourceStreamHandle(downloadRequestContext, resource).getInputStream();
                return JsonUtils.getInstance().readValue(mergedRepodateStream, RepoData.class);
            } catch (IOException | RepoRejectException e) {
                log.error("Unable to retrieve repodata.json from {}", repoDataRepoPath.toPath());
                log.debug("", e);
                return null;
            }
        }
        return null;
    }

    void addPackageToVirtualRepoMetadata(Set<CondaIndexEvent> indexEvents, RepoData virtualRepoData,
                                         CondaMetadataIndexer indexer) {
        // Only ADD events contribute; other events in the set are ignored here.
        indexEvents
                .stream()
                .filter(event -> event.getType() == CondaIndexEvent.EventType.ADD)
                .map(IndexEvent::getArtifact)
                .forEach(artifact -> addArtifactToVirtualRepoMetadata(virtualRepoData, indexer, artifact));
    }

    private void addArtifactToVirtualRepoMetadata(RepoData virtualRepoData, CondaMetadataIndexer indexer,
                                                  Artifact artifact) {
        RepoPath artifactRepoPath = RepoPathFactory.create(artifact.getRepoId(), artifact.getPath());
        CondaWorkContext condaWorkContext = new CondaPackageWorkContext(artifactRepoPath);
        CondaArtifactoryService condaArtifactoryService =
                new CondaArtifactoryService(condaWorkContext, artifactRepoPath.getRepoKey());
        // Each artifact is built through its own work context rooted at the artifact path, and a
        // null package (not resolvable) is skipped.
        RepoDataPackage repoDataPackage = indexer.getRepoDataPackage(condaArtifactoryService, artifact);
        if (repoDataPackage != null) {
            // Names ending in .tar.bz2 go to packages and every other name, such as foo-1.0.conda,
            // goes to condaPackages. putIfAbsent keeps any entry already present under the same
            // file name.
            if (artifactRepoPath.getName().endsWith(".tar.bz2")) {
                virtualRepoData.getPackages().putIfAbsent(artifactRepoPath.getName(), repoDataPackage);
            } else {
                virtualRepoData.getCondaPackages().putIfAbsent(artifactRepoPath.getName(), repoDataPackage);
            }
        }
    }

    void removePackageFromVirtualRepoMetadataIfNecessary(Set<CondaIndexEvent> indexEvents, VirtualRepo virtualRepo,
                                                         RepoData virtualRepoData) {
        // The member repos are resolved once and reused for every removed artifact.
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        Set<RemoteRepo> resolvedRemoteRepos = virtualRepo.getResolvedRemoteRepos();
        indexEvents
                .stream()
                .filter(event -> event.getType() == CondaIndexEvent.EventType.REMOVE)
                .map(IndexEvent::getArtifact)
                .forEach(artifact -> removeArtifactFromVirtualRepoMetadataIfNecessary(virtualRepoData,
                        resolvedLocalRepos, resolvedRemoteRepos, artifact));
    }

    private void removeArtifactFromVirtualRepoMetadataIfNecessary(RepoData virtualRepoData,
                                                                  Set<LocalRepo> resolvedLocalRepos,
                                                                  Set<RemoteRepo> resolvedRemoteRepos,
                                                                  Artifact artifact) {
        // The artifact's own repository is excluded because it was just removed there. For
        // example, if foo.conda is deleted from local-a but local-b still holds the same path, the
        // entry stays in the virtual repodata.
        boolean isExistsInLocal = resolvedLocalRepos.stream()
                .filter(localRepo -> !localRepo.getKey().equals(artifact.getRepoId()))
                .map(localRepo -> createCondaArtifactoryService(localRepo.getKey()))
                .anyMatch(condaArtifactoryService -> isPackageExistsInLocalRepo(condaArtifactoryService, artifact));
        boolean isExistsInRemote = resolvedRemoteRepos.stream()
                .anyMatch(remoteRepo -> isPackageExistsInRemoteRepo(remoteRepo, artifact));
        // The entry is removed only when no other local member and no remote member still has the
        // package; it is looked up by file name in the map that matches the extension.
        if (!isExistsInLocal && !isExistsInRemote) {
            if (artifact.getName().endsWith(".tar.bz2")) {
                virtualRepoData.getPackages().remove(artifact.getName());
            } else {
                virtualRepoData.getCondaPackages().remove(artifact.getName());
            }
        }
    }

    boolean isPackageExistsInLocalRepo(Repo<CondaWorkContext> repo, Artifact artifact) {
        RepoPath artifactRepoPath = RepoPathFactory.create(artifact.getRepoId(), artifact.getPath());
        // Only the artifact's path is checked, so the same relative path in any local repo counts
        // as the same package.
        return repo.exists(artifactRepoPath.getPath());
    }

    boolean isPackageExistsInRemoteRepo(RemoteRepo remoteRepo, Artifact artifact) {
        RepoResource resource = getRemoteRepoResource(remoteRepo, artifact);
        // A remote counts as having the package when the info lookup for the artifact's path in
        // that remote reports it found.
        return resource.isFound();
    }

    private RepoResource getRemoteRepoResource(RemoteRepo remoteRepo, Artifact artifact) {
        RepoPath artifactRepoPath = RepoPathFactory.create(remoteRepo.getKey(), artifact.getPath());
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(artifactRepoPath);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        return remoteRepo.getInfo(downloadRequestContext);
    }

    CondaArtifactoryService createCondaArtifactoryService(String repoKey) {
        // The work context is rooted at the repository root, so lookups through this service use
        // paths relative to the whole repository.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        CondaWorkContext condaWorkContext = new CondaPackageWorkContext(repoPath);
        return new CondaArtifactoryService(condaWorkContext, repoKey);
    }

    /**
     * Schedules an async metadata re-index of every local Conda repository
     */
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        log.info("Starting local Conda repositories metadata conversion");
        securityService.doAsSystem(() -> {
            // Each repository is scheduled with async set to true, so the finish log means
            // scheduling is done, not the metadata itself.
            repoService.getLocalRepoDescriptors()
                    .stream()
                    .filter(this::isCondaRepository)
                    .forEach(localRepoDescriptor -> reindexRepository(localRepoDescriptor.getKey(), true));
            log.info("Finished scheduling local Conda repositories conversion");
        });
    }

    public boolean isInterested(CompoundVersionDetails source, CompoundVersionDetails target) {
        // True when the upgrade crosses either version threshold; once a crossing is found, the
        // remaining check is skipped.
        return isUpgradingTo(ArtifactoryVersionProvider.v6170, source, target) ||
                isUpgradingTo(ArtifactoryVersionProvider.v6190, source, target);
    }

    boolean isUpgradingTo(ArtifactoryVersionProvider versionProvider,
                          CompoundVersionDetails source, CompoundVersionDetails target) {
        // Source must be strictly before the threshold and target at or after it; an upgrade that
        // starts exactly at the threshold does not count.
        return source.getVersion().before(versionProvider.get()) &&
                versionProvider.get().beforeOrEqual(target.getVersion());
    }

    boolean isCondaRepository(LocalRepoDescriptor localRepoDescriptor) {
        // Calling equals on the enum constant returns false rather than throwing when the
        // descriptor type is null.
        return RepoType.Conda.equals(localRepoDescriptor.getType());
    }
}
