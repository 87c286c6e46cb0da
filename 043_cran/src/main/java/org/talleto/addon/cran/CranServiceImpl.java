/*
 * Maintains CRAN indexes. Index events accumulate per PACKAGES location in a concurrent map. A
 * normal calculation drains that location's events in capped batches through the metadata indexer.
 * A reindex instead finds every source and binary package directory in the repository and indexes
 * each one afresh. Both cases then ask the addon to evict merged metadata in the virtual
 * repositories that contain the repo. Virtual PACKAGES files are built by merging member
 * repositories, and a permission-based hash tells cached copies apart per reader.
 */
package org.talleto.addon.cran;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.helper.IndexingHelper;
import org.talleto.addon.cran.repo.merger.CranVirtualMerger;
import org.talleto.addon.cran.repomd.CranArtifactoryService;
import org.talleto.addon.cran.repomd.CranPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.CranIndexEvent;
import org.jalrenor.repomd.cran.CranMetadataExtractor;
import org.jalrenor.repomd.cran.CranMetadataIndexer;
import org.jalrenor.repomd.cran.CranWorkContext;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.utils.CranPackagesType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.aql.api.domain.sensitive.AqlApiItem.and;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.depth;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.name;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.or;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.path;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.repo;

@Component
public class CranServiceImpl implements CranService {
    private static final Logger log = LoggerFactory.getLogger(CranServiceImpl.class);

    /**
     * The limit passed to the batching helper for each indexer call.
     */
    private static final int MAX_ITEMS_FOR_INDEXING = 100;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AqlService aqlService;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Keys come from getPathPackagesLocation, such as "r/src/contrib/PACKAGES". Values are
     * concurrent sets, so events that are equal collapse into one.
     */
    private Map<String, Set<CranIndexEvent>> indexEventsByPackagesLocation = Maps.newConcurrentMap();

    @Override
    public void addIndexEventToQueue(CranIndexEvent event, String uniqueKey) {
        // compute keeps one shared set per key even when adders race. The key is not removed
        // after draining.
        indexEventsByPackagesLocation.compute(uniqueKey, (key, events) -> {
            Set<CranIndexEvent> set = events != null ? events : ConcurrentHashMap.newKeySet();
            set.add(event);
            return set;
        });
    }

    @Override
    public CranMetadata getMetadata(RepoPath repoPath) {
        // Returns null when no artifact is found at the path.
        CranWorkContext context = new CranPackageWorkContext(repoPath);
        Repo<CranWorkContext> repo = new CranArtifactoryService(context, repoPath.getRepoKey());
        Artifact artifact = repo.artifact(repoPath.getPath());
        if (artifact != null) {
            return new CranMetadataExtractor().extract(repo, artifact);
        }
        return null;
    }

    @Override
    public void calculateCranMetadataAsync(CranCalculationWorkItem packageIndexWorkItem) {
        calculateCranMetadata(packageIndexWorkItem);
    }

    @Override
    public void calculateCranMetadataSync(CranCalculationWorkItem packageIndexWorkItem) {
        calculateCranMetadata(packageIndexWorkItem);
    }

    private void calculateCranMetadata(CranCalculationWorkItem packageIndexWorkItem) {
        log.debug("Sync CRAN PACKAGES calculation for {}", packageIndexWorkItem.getPath());
        RepoPath indexFile = packageIndexWorkItem.getPath();
        String repoKey = indexFile.getRepoKey();
        // The descriptor is treated as a real repository. A missing repository ends the
        // calculation with only a debug log.
        RealRepoDescriptor descriptor = (RealRepoDescriptor)repoService.repoDescriptorByKey(repoKey);
        if (descriptor == null) {
            log.debug("Local CRAN repository " + repoKey + " doesn't exists");
            return;
        }

        log.debug("Getting aggregated index events for index calculation of repo {}", repoKey);
        // A reindex rebuilds every candidate directory, while a normal item only drains the events
        // queued for its own location.
        if (packageIndexWorkItem.isReindexRequest()) {
            reindexRepoEvents(repoKey);
        } else {
            indexRepoEvents(indexFile, repoKey);
        }
        log.debug("Triggering virtual cache eviction for all virtual repos containing repo {}", repoKey);
        // Eviction runs after either branch, even when there were no events to index.
        getCranAddon().invokeCranVirtualMetadataEviction(descriptor, indexFile);
    }
    @Override
    public void calculateCranVirtualMetadataSync(CranCalculationWorkItem cranCalculationWorkItem) {
        RepoPath indexFile = cranCalculationWorkItem.getPath();
        String repoKey = indexFile.getRepoKey();
        log.debug("Starting virtual CRAN metadata calculation for path {}", indexFile.toPath());
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.error("Can't calculate virtual helm metadata for non existing repo {}", repoKey);
            return;
        }

        // Merge failures are logged rather than rethrown, so the caller of the blocking method
        // does not see them.
        try {
            mergeCranRepositories(indexFile, repoKey);
        } catch (Exception e) {
            log.error("Error occurred while merging PACKAGES file for repo {}: {}", repoKey, e.getMessage());
            log.debug("Error occurred while merging PACKAGES file for repo " + repoKey, e);
        }
    }
    @Override
    public void reindexRepo(String repoKey, boolean async) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        // The work item's path is the repository root, so its unique key is "<repo>/PACKAGES".
        CranCalculationWorkItem packageIndexWorkItem = new CranCalculationWorkItem(repoPath, true);
        if (async) {
            // Calls go through the bean from the application context, not this, so they pass
            // through the container's handling of the interface annotations.
            getTransactionalMe().calculateCranMetadataAsync(packageIndexWorkItem);
        } else {
            getTransactionalMe().calculateCranMetadataSync(packageIndexWorkItem);
        }
    }
    @Override
    public String getHashByPermissions(String repoKey, RepoPath repoPath) {
        VirtualRepoDescriptor repoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        String pathToCheck = repoPath.getPath();
        if (repoDescriptor != null) {
            // Each readable member contributes its descriptor hashCode, folded pairwise with
            // Objects.hash. Readable [A, B, C] gives hash(hash(hA, hB), hC), so member order
            // matters. No readable member gives 0.
            Integer combinedHashes =  repoDescriptor.getRepositories()
                    .stream()
                    .filter(descriptor -> canReadPackages(descriptor, pathToCheck))
                    .map(Object::hashCode)
                    .reduce(Objects::hash)
                    .orElse(0);
            return String.valueOf(combinedHashes);
        }
        // A key that is not a virtual repository always yields "0".
        return "0";
    }
    private boolean canReadPackages(RepoDescriptor repoDescriptor, String pathToCheck) {
      return authorizationService.canRead(RepoPathFactory.create(repoDescriptor.getKey(), pathToCheck));
    }
    private void mergeCranRepositories(RepoPath indexFile, String repoKey) throws IOException, RepoRejectException {
        // The merger targets the PACKAGES path derived from the cache path of the index file.
        CranVirtualMerger cranVirtualMerger = new CranVirtualMerger(repoService, authorizationService, repoKey, getPackagesPath(indexFile.getPath()));
        cranVirtualMerger.merge();
        log.debug("Saving Merged results for repo {} to {}", repoKey, indexFile.toPath());
        cranVirtualMerger.saveIndexFile(indexFile);
    }
    private String getPackagesPath(String path) {
        // ".packages/bin/macosx/123-PACKAGES" becomes "bin/macosx/PACKAGES". The hashed file name
        // is replaced by plain PACKAGES.
        String suffix = path.replaceFirst("^\\.packages/", "");

        return String.join("/", PathUtils.getParent(suffix), "PACKAGES");
    }

    /**
     * For each candidate directory, queued events for its location are dropped, then the directory
     * is indexed with a single Index event.
     */
    private void reindexRepoEvents(String repoKey) {
        List<String> results = getAllRepoCandidateDirectories(repoKey);
        for (String result : results) {
            RepoPath path = RepoPathFactory.create(repoKey, result + "/PACKAGES");
            String packagesPath = CranCalculationWorkItem.getPathPackagesLocation(path);
            // Events queued before this point are discarded because the full index covers them.
            // Events added later land in a fresh set.
            indexEventsByPackagesLocation.remove(packagesPath);
            CranWorkContext context = new CranPackageWorkContext(path);
            Repo<CranWorkContext> repo = new CranArtifactoryService(context, repoKey);
            new CranMetadataIndexer().index(repo, new CranIndexEvent.Index(result));
        }
    }
    private List<String> getAllRepoCandidateDirectories(String repoKey) {
        List<String> candidates = Lists.newArrayList();
        getRepoSourceCandidate(repoKey, candidates);
        getRepoBinaryCandidates(repoKey, candidates);

        return candidates;
    }

    private void getRepoBinaryCandidates(String repoKey, List<String> candidates) {
        // Binary packages under bin/ at depth 4 or more, excluding archived ones
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(and(
                        repo().equal(repoKey),
                        depth().greaterEquals(4),
                        or(
                        name().matches("*" + CranPackagesType.MACOS_BINARY.getExtension()),
                        name().matches("*" + CranPackagesType.WINDOWS_BINARY.getExtension())),
                        path().matches("bin/*"),
                        path().notMatches("*/Archive/*")
                        )
                ).include(AqlApiItem.path());
        // One entry is added per matching file, with no de-duplication.
        aqlService.executeQueryEager(query)
                .getResults()
                .stream()
                .map(AqlItem::getPath)
                .forEach(candidates::add);
    }
    private void getRepoSourceCandidate(String repoKey, List<String> candidates) {
        RepoPath sourceDirectory = RepoPathFactory.create(repoKey, CranPackagesType.SOURCE.getPath());
        // Only direct children of the source directory are checked, and folders are ignored. The
        // source path is added at most once.
        boolean anySourcePackage = repoService.getChildren(sourceDirectory)
                .stream()
                .filter( item -> !item.isFolder())
                .anyMatch(item -> item.getName().endsWith(CranPackagesType.SOURCE.getExtension()));
        if (anySourcePackage) candidates.add(CranPackagesType.SOURCE.getPath());
    }

    private void indexRepoEvents(RepoPath indexFile, String repoKey) {
        CranWorkContext context = new CranPackageWorkContext(indexFile);
        Repo<CranWorkContext> repo = new CranArtifactoryService(context, repoKey);
        // The path is rebuilt from the work context. Its key must equal the one used when queuing,
        // or no events are found.
        RepoPath path = RepoPathFactory.create(repo.getId(), repo.getWorkContext().getContextPath());
        String packagesPath = CranCalculationWorkItem.getPathPackagesLocation(path);

        // The set is read with get, not removed, and is drained in place while it stays in the
        // map.
        Set<CranIndexEvent> eventsPerRepo = indexEventsByPackagesLocation.get(packagesPath);
        if (eventsPerRepo == null || eventsPerRepo.isEmpty()) {
            log.trace("No CRAN index events to calculate for {}", packagesPath);
            return;
        }

        log.trace("CRAN index events per {} contains {} events", packagesPath, eventsPerRepo.size());
        // The loop runs until the set is empty, so events that other threads add meanwhile are
        // indexed in this same run.
        while (!eventsPerRepo.isEmpty()) {
            List<CranIndexEvent> collectedEvents = IndexingHelper.getIndexEventsWithLimit(eventsPerRepo, MAX_ITEMS_FOR_INDEXING);
            log.info("Starting CRAN index calculation for {}", packagesPath);
            new CranMetadataIndexer().index(repo, collectedEvents.toArray(new CranIndexEvent[0]));
            log.info("CRAN index calculation for {} ended successfully", packagesPath);
        }
    }

    private CranAddon getCranAddon() {
        // The addon is looked up from the manager on every call.
        return addonsManager.addonByType(CranAddon.class);
    }

    private CranService getTransactionalMe() {
        return ContextHelper.get().beanForType(CranService.class);
    }
}
