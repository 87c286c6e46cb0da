/*
 * Keeps a per-repository queue of Helm index add and remove events and applies it to index.yaml in
 * batches when a calculation runs. A reindex first queues an add event for every .tgz file in the
 * repository and then runs the calculation. After local indexing it asks the Helm addon to evict
 * the cached indexes of the virtual repositories that contain the repository. For virtual
 * repositories it decides whether the cached per-URL index can be served and, if not, merges the
 * member indexes and saves the result at the custom path.
 */
package org.talleto.addon.helm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.helper.IndexingHelper;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.helm.indexer.HelmCalculationWorkItem;
import org.talleto.addon.helm.indexer.HelmVirtualUrlCalculationWorkItem;
import org.talleto.addon.helm.repo.merger.HelmVirtualMerger;
import org.talleto.addon.helm.repomd.HelmPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmIndexEvent;
import org.jalrenor.repomd.helm.HelmMetadataExtractor;
import org.jalrenor.repomd.helm.HelmMetadataIndexer;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.model.HelmMetadata;
import org.jalrenor.repomd.helm.utils.HelmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HelmServiceImpl implements HelmService {
    private static final Logger log = LoggerFactory.getLogger(HelmServiceImpl.class);
    /**
     * Events are keyed by repository key. Each key holds a concurrent set, so duplicate events
     * collapse and producers can add while a calculation drains the set. Entries are never removed
     * from the map.
     */
    private Map<String, Set<HelmIndexEvent>> indexEventsByRepo = Maps.newConcurrentMap();
    public static final String STABLE_CHARTS_URL = "https://kubernetes-charts.storage.googleapis.com";
    /**
     * Upper bound on how many events go to a single indexer call.
     */
    private static final int MAX_ITEMS_FOR_INDEXING = 100;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AqlService aqlService;

    @Override
    public HelmMetadata getMetadata(RepoPath chartFile) {
        HelmWorkContext context = new HelmPackageWorkContext(chartFile);
        Repo<HelmWorkContext> repo = new ArtifactoryService(context, chartFile.getRepoKey());
        Artifact artifact = repo.artifact(chartFile.getPath());
        if (artifact != null) {
            ObjectMapper yamlObjectMapper = HelmUtils.getYamlObjectMapper();
            return new HelmMetadataExtractor(yamlObjectMapper).extract(repo, artifact);
        }

        return null;
    }

    @Override
    public void addIndexEventToQueue(HelmIndexEvent event, String repoKey) {
        indexEventsByRepo.putIfAbsent(repoKey, ConcurrentHashMap.newKeySet());
        indexEventsByRepo.get(repoKey).add(event);
    }

    @Override
    public boolean shouldCalculateVirtualMetadata(HelmVirtualUrlCalculationWorkItem helmCalculationWorkItem) {
        String repoKey = helmCalculationWorkItem.getRepoKey();
        log.debug("Starting virtual Helm metadata calculation for path {}", helmCalculationWorkItem.getCustomIndexPath());
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.error("Can't calculate virtual helm metadata for non existing repo {}", repoKey);
            return false;
        }
        RepoPath customIndexPath = helmCalculationWorkItem.getCustomIndexPath();
        log.debug("Checking if custom index already exists at: {}", customIndexPath);
        RepoResource customIndexResource = getIndexResource(virtualRepo, customIndexPath);
        if (cachedResourceExists(customIndexResource)) {
            log.debug("Custom url Helm index file exists. Serving from cache.");
            return false;
        }

        return true;
    }

    @Override
    public void calculateHelmMetadataAsync(HelmCalculationWorkItem helmCalculationWorkItem) {
        log.debug("Async Helm calculation for {}", helmCalculationWorkItem.getPath());
        calculateHelmMetadata(helmCalculationWorkItem);
    }

    @Override
    public void calculateHelmMetadataSync(HelmCalculationWorkItem helmCalculationWorkItem) {
        log.debug("Sync Helm calculation for {}", helmCalculationWorkItem.getPath());
        calculateHelmMetadata(helmCalculationWorkItem);
    }

    @Override
    public void calculateHelmVirtualMetadataSync(HelmVirtualUrlCalculationWorkItem helmCalculationWorkItem) {
        log.debug("Sync Virtual url Helm calculation for {}", helmCalculationWorkItem.getCustomIndexPath());
        calculateVirtualUrlHelmMetadata(helmCalculationWorkItem);

    }

    @Override
    public void reindexRepo(String repoKey, boolean async) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        getPotentialIndexCandidatesToQueue(repoKey);
        HelmCalculationWorkItem packageIndexWorkItem = new HelmCalculationWorkItem(repoPath);
        if (async) {
            // Called through the bean from the context rather than this, so the @Async handling
            // declared on the interface can take effect.
            getTransactionalMe().calculateHelmMetadataAsync(packageIndexWorkItem);
        } else {
            getTransactionalMe().calculateHelmMetadataSync(packageIndexWorkItem);
        }
    }

    private void calculateHelmMetadata(HelmCalculationWorkItem helmCalculationWorkItem) {
        RepoPath indexFile = helmCalculationWorkItem.getPath();
        String repoKey = indexFile.getRepoKey();
        // The cast assumes the key names a real repository. A missing repository ends the
        // calculation quietly.
        RealRepoDescriptor descriptor = (RealRepoDescriptor) repoService.repoDescriptorByKey(repoKey);
        if (descriptor == null) {
            log.debug("Local helm repository {} doesn't exists", repoKey);
            return;
        }

        String url = HttpUtils.getBaseUrlWithOverrideContextPathAndRepoKey(repoKey);
        HelmWorkContext context = new HelmPackageWorkContext(indexFile, url);
        Repo<HelmWorkContext> repo = new ArtifactoryService(context, repoKey);

        log.debug("Getting aggregated index events for index calculation of repo {}", repoKey);
        // Indexing comes before eviction, so the virtual caches are cleared only after this
        // repository's index reflects the queued events.
        indexRepoEvents(repo);
        log.debug("Triggering virtual cache eviction for all virtual repos containing repo {}", repoKey);
        getHelmAddon().invokeVirtualMetadataEviction(descriptor);
    }

    private void calculateVirtualUrlHelmMetadata(HelmVirtualUrlCalculationWorkItem workItem) {
        // All failures are swallowed: the message is logged at error and the stack trace at debug.
        // The caller still returns the custom path even when nothing was saved there.
        try {
            mergeHelmRepositories(workItem);
        } catch (Exception e) {
            log.error("Error occurred while merging index.yaml file for repo {}: {}", workItem.getRepoKey(), e.getMessage());
            log.debug("Error occurred while merging index.yaml file for repo {}", workItem.getRepoKey(), e);
        }
    }

    private void mergeHelmRepositories(HelmVirtualUrlCalculationWorkItem workItem) throws IOException, RepoRejectException {
        String repoKey = workItem.getRepoKey();
        log.debug("Merging Helm repositories for {}", repoKey);
        // The merge must finish before saveIndexFile writes the merged result to the per-URL path.
        HelmVirtualMerger helmVirtualMerger = new HelmVirtualMerger(repoService, workItem);
        helmVirtualMerger.merge();
        log.debug("Saving Merged Helm repositories for {}", repoKey);
        helmVirtualMerger.saveIndexFile(workItem.getCustomIndexPath());
    }

    /**
     * Package-private and driven by the key from repo.getId(), so it handles only the events
     * queued under that key.
     */
    void indexRepoEvents(Repo<HelmWorkContext> repo) {
        String repoKey = repo.getId();
        Set<HelmIndexEvent> eventsPerRepo = indexEventsByRepo.get(repoKey);
        if (eventsPerRepo == null || eventsPerRepo.isEmpty()) {
            log.trace("No Helm index events to calculate for {}", repoKey);
            return;
        }

        log.info("Starting Helm index calculation for {}", repoKey);
        log.trace("Helm index events per {} contains {} events", repoKey, eventsPerRepo.size());
        // The loop stops only when the set is empty, so it relies on getIndexEventsWithLimit
        // taking the returned events out of the set. With that, 250 events would go to the indexer
        // in batches of at most 100 each. Events added during the loop are picked up in the same
        // run.
        while (!eventsPerRepo.isEmpty()) {
            List<HelmIndexEvent> collectedEvents = IndexingHelper.getIndexEventsWithLimit(eventsPerRepo, MAX_ITEMS_FOR_INDEXING);
            log.trace("Calculating Helm index items for {}, handling {} items", repoKey, collectedEvents.size());
            new HelmMetadataIndexer().index(repo, collectedEvents.toArray(new HelmIndexEvent[0]));
            log.trace("Finished calculating Helm index items for {}, {} items remaining", repoKey, eventsPerRepo.size());
        }
        log.info("Finished Helm index calculation for {}", repoKey);
    }

    private void getPotentialIndexCandidatesToQueue(String repoKey) {
        // Matches only names ending in .tgz in this repository and fetches just the fields needed
        // to build a minimal file info with its SHA-256.
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(AqlApiItem.repo().equal(repoKey), AqlApiItem.name().matches("*.tgz")))
                .include(AqlApiItem.name(), AqlApiItem.itemId(), AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.sha2());
        AqlEagerResult<AqlItem> aqlQueryResult = aqlService.executeQueryEager(query);
        aqlQueryResult.getResults().stream().map(this::toFileInfo).forEach(item -> addItemToRepoQueue(item, repoKey));
    }

    private FileInfo toFileInfo(AqlItem item) {
        FileInfo fileInfo = AqlConverts.toMinimalFileInfo.apply(item);
        // The AQL SHA-256 value is used as both the actual and the original checksum, since the
        // query returns only one.
        ChecksumInfo sha2Checksum = new ChecksumInfo(ChecksumType.sha256, item.getSha2(), item.getSha2());
        fileInfo.getChecksumsInfo().setChecksums(Sets.newHashSet(sha2Checksum));
        return fileInfo;
    }

    private void addItemToRepoQueue(FileInfo item, String repoKey) {
        HelmIndexEvent.Add addEvent = new HelmIndexEvent.Add(new PathUniqueArtifact(item));
        addIndexEventToQueue(addEvent, repoKey);
    }

    /**
     * A cached index the virtual repository considers expired is turned into null, which makes the
     * caller recalculate it.
     */
    private RepoResource getIndexResource(VirtualRepo virtualRepo, RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        RepoResource virtualCachedIndex = virtualRepo.getInfoFromVirtualCache(downloadRequestContext);
        if (virtualCachedIndex != null && virtualRepo.isCachedResourceExpired(virtualCachedIndex)) {
            return null;
        }
        return virtualCachedIndex;
    }

    /**
     * Null means nothing is cached.
     */
    private boolean cachedResourceExists(@Nullable RepoResource resource) {
        return resource != null && (resource.isFound() || resource.isExpired());
    }

    private HelmAddon getHelmAddon() {
        // Looked up through the addons manager on each call rather than injected.
        return addonsManager.addonByType(HelmAddon.class);
    }

    private HelmService getTransactionalMe() {
        return ContextHelper.get().beanForType(HelmService.class);
    }

    @Autowired
    public void setRepoService(InternalRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }
}
