/*
 * Keeps a CocoaPods Specs index in step with pod archives stored in repositories and resolves
 * archives for download. Adding a file builds a work context and repo view for its path and feeds
 * an Add event to the metadata indexer. Removing a pod deletes the .specs/<name>/<version> entry
 * named by the file's pods.name and pods.version properties. Lookups run AQL queries over pods.*
 * properties and take the first hit. Full reindexing is queued: reindexPods adds the key to a
 * concurrent set and, if it wins the single semaphore permit, starts asyncReindex, which drains
 * the set batch by batch and releases the permit at the end.
 */
package org.talleto.addon.cocoapods;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.cocoapods.repo.CocoaPodsPackageWorkContext;
import org.talleto.addon.cocoapods.rest.index.CocoaPodsFolderIndexStreamer;
import org.talleto.addon.cocoapods.rest.index.CocoaPodsTarballIndexStreamer;
import org.talleto.addon.cocoapods.util.PodsUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.security.SystemAuthenticationToken;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.cocoapods.CocoaPodsMetadataExtractor;
import org.jalrenor.repomd.cocoapods.CocoaPodsMetadataIndexer;
import org.jalrenor.repomd.cocoapods.CocoaPodsWorkContext;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CocoaPodsServiceImpl implements CocoaPodsService {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsServiceImpl.class);

    /**
     * These three collaborators are assigned once, by the autowired constructor.
     */
    private InternalRepositoryService repoService;
    private AqlService aqlService;
    private DownloadService downloadService;

    @Autowired
    public CocoaPodsServiceImpl(InternalRepositoryService repoService, AqlService aqlService, DownloadService downloadService) {
        this.repoService = repoService;
        this.aqlService = aqlService;
        this.downloadService = downloadService;
    }

    @Override
    public void addPackage(FileInfo fileInfo) {
        IndexEvent.Add addEvent = new IndexEvent.Add(new ArtifactoryArtifact(fileInfo));
        index(fileInfo.getRepoPath(), new IndexEvent[]{addEvent});
    }

    /**
     * A full reindex passes a path with an empty path part, while a single add passes the file's
     * own path. In both cases the repo view is keyed by that path's repo key.
     */
    private void index(RepoPath filePathOrRepoKey, IndexEvent[] indexEvents) {
        // Create a repo for indexing
        WorkContext context = new CocoaPodsPackageWorkContext(filePathOrRepoKey);
        Repo<CocoaPodsWorkContext> repo = new ArtifactoryService(context, filePathOrRepoKey.getRepoKey());

        // Index the repo
        CocoaPodsMetadataIndexer indexer = new CocoaPodsMetadataIndexer();
        indexer.index(repo, indexEvents);
    }

    @Override
    public void removePackage(FileInfo fileInfo, Properties properties) {
        // If either property is blank, the method only warns and returns, so any existing index
        // entry stays in place.
        String podName = properties.getFirst("pods.name");
        String podVersion = properties.getFirst("pods.version");
        String repoKey = fileInfo.getRepoPath().getRepoKey();
        if (StringUtils.isBlank(podName) || StringUtils.isBlank(podVersion)) {
            log.warn("Pod in path {} is missing the required properties to allow removing it from the index",
                    fileInfo.getRepoPath());
            return;
        }

        // For pods.name "Foo" and pods.version "1.2.0" in repo "pods-local", this targets
        // pods-local:.specs/Foo/1.2.0.
        RepoPath indexPath = RepoPathFactory.create(repoKey, String.join("/", ".specs", podName, podVersion));
        if (repoService.exists(indexPath)) {
            log.info("Removing Specs index entry for pod {}:{} in repo {}", podName, podVersion, repoKey);
            repoService.undeploy(indexPath);
        } else {
            log.debug("No Index entry for pod {}:{} in repo {} to delete", podName, podVersion, repoKey);
        }
    }

    @Override
    public void cachePackageProperties(FileInfo fileInfo) {
        RepoPath path = fileInfo.getRepoPath();
        // Create a repo for inspection
        WorkContext context = new CocoaPodsPackageWorkContext(path);
        // This builds the same work context and repo view as index(), but uses them to extract
        // metadata instead of indexing.
        Repo<CocoaPodsWorkContext> repo = new ArtifactoryService(context, path.getRepoKey());

        // Extract the pods metadata from file
        try {
            PodspecMetadata metadata = new CocoaPodsMetadataExtractor().extract(repo, new ArtifactoryArtifact(fileInfo));
            // Attributes are written only for valid metadata. Extraction or write failures are
            // caught below, logged, and not rethrown, so the caller never sees them.
            if (metadata.isValid()) {
                log.debug("Caching properties for downloaded pod: {}", path.toPath());
                new CocoaPodsMetadataIndexer().writeAttributes(repo, fileInfo.getRepoPath().getPath(), metadata);
            }
        } catch (Exception e) {
            String err = "Error caching properties for downloaded pod : %s";
            // Formatting err with "'{}': {}" yields an SLF4J template for a one-line warning. The
            // debug line instead formats the path in directly and passes the exception so the
            // stack trace is logged.
            log.warn(String.format(err, "'{}': {}"), path.toPath(), e.getMessage());
            log.debug(String.format(err, path.toPath()), e);
        }
    }

    @Override
    public RepoPath getPackagePath(String repoKey, String name, String version) {
        log.debug("Searching for package {}:{} in repo {}", name, version, repoKey);
        AqlApiItem query = AqlApiItem.create().filter(
                AqlApiItem.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("pods.name", AqlComparatorEnum.matches, name),
                        AqlApiItem.property().property("pods.version", AqlComparatorEnum.matches, version)));
        // Only the first row of the query result is used, so if several items carry the same name
        // and version, whichever row comes first wins. Null means no match.
        RepoPath path = getPackagePath(query);
        if (path == null) {
            log.debug("Can't find package {}:{} in repo {}", name, version, repoKey);
        } else if (log.isDebugEnabled()) {
            log.debug("Package {}:{} resolved to path: {}", name, version, path.toPath());
        }
        return path;
    }

    @Override
    public RepoPath getPackagePath(String repoKey, String gitOrg, String gitRepo, String tagOrBranch) {
        AqlApiItem query = AqlApiItem.create().filter(
                AqlApiItem.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("pods.git.org", AqlComparatorEnum.matches, gitOrg),
                        AqlApiItem.property().property("pods.git.repo", AqlComparatorEnum.matches, gitRepo),
                        AqlApiItem.property().property("pods.git.version", AqlComparatorEnum.matches, tagOrBranch)));
        // As with the name/version lookup, this needs all three git properties to match in the
        // given repo, and it returns null when nothing does.
        RepoPath path = getPackagePath(query);
        if (path == null) {
            log.debug("Can't find package {}/{}:{} in repo {}", gitOrg,  gitRepo, tagOrBranch, repoKey);
        } else if (log.isDebugEnabled()) {
            log.debug("Package {}/{}:{} resolved to path: {}", gitOrg, gitRepo, tagOrBranch, path.toPath());
        }
        return path;
    }

    @Override
    public Response download(RepoPath path, String altDownloadUrl) {
        // Get the archive file from the repo
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(path);
        if (StringUtils.isNotBlank(altDownloadUrl)) {
            req.setAlternativeRemoteDownloadUrl(altDownloadUrl);
        }
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            // On an IOException, the error is logged and null is returned, so callers must handle
            // a null Response.
            return res.build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void modifyIndex(RepoPath cachedIndexPath) {
        // The key from the incoming path is kept as the remote key and given to the streamer,
        // while storage uses the cache repo resolved below.
        String remoteRepoKey = cachedIndexPath.getRepoKey();
        LocalRepo cacheRepo = repoService.localOrCachedRepositoryByKey(cachedIndexPath.getRepoKey());
        if (cacheRepo == null) {
            throw new IllegalArgumentException("Repo '" + cachedIndexPath.getRepoKey() + "' is not a cache repo or does not store artifacts locally.");
        }

        // The path is rebuilt under the cache repo's own key, because the key that was passed in
        // may differ from the key of the repo that stores the file.
        cachedIndexPath = RepoPathFactory.create(cacheRepo.getKey(), cachedIndexPath.getPath());

        // Overwrite the locally cached index with a version rewritten against the Artifactory base URL
        try (ArchiveInputStream index = repoService.archiveInputStream(cachedIndexPath)) {
            // The index is read from the cached copy, rewritten against the base URL, and saved
            // back over the same path.
            String baseUrl = PodsUtils.getBaseUrl(null);
            CocoaPodsTarballIndexStreamer streamer = new CocoaPodsTarballIndexStreamer(index, baseUrl, remoteRepoKey);
            InputStream modified = streamer.go();
            repoService.saveFileInternal(cachedIndexPath, modified);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so modifyIndex never throws for a rewrite
            // error.
            log.error("Index re-write failed: {}", e.getMessage());
            log.debug("Index re-write failed: " + e.getMessage(), e);
        }
    }

    // Creates the Specs index folder as the system user
    @Override
    public void lazyInitCacheFolder(String repoKey) {
        // The caller's authentication is saved so that the finally block can restore it. Without
        // that, the thread would keep running as the system user after mkdirs.
        Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
            repoService.mkdirs(RepoPathFactory.create(repoKey, ".specs"));
        } catch (Exception e) {
            String err = "Failed to initialize Specs index folder for repo %s";
            log.warn(String.format(err, "{}: {}"), repoKey, e.getMessage());
            log.debug(String.format(err, repoKey), e);
        } finally {
            SecurityContextHolder.getContext().setAuthentication(currentAuth);
        }
    }

    @Override
    public InputStream streamIndexFolder(String repoKey, String baseUrl) {
        CocoaPodsFolderIndexStreamer streamer = new CocoaPodsFolderIndexStreamer(baseUrl, repoKey);
        // A new streamer is built for each call; the method returns whatever stream that streamer
        // produces.
        return streamer.go();
    }


    /**
     * A set containing the repositories keys that were requested for calculation.
     */
    private ConcurrentSkipListSet<String> indexRequestSet = new ConcurrentSkipListSet<>();
    /**
     * The single permit means at most one asyncReindex run holds it at a time. It is taken in
     * reindexPods or in the finally block of asyncReindex, and released only at the end of
     * asyncReindex.
     */
    private Semaphore indexSemaphore = new Semaphore(1);

    /**
     * Queues the repository for reindexing and starts the async reindex process
     * if no other one is running.
     */
    @Override
    public void reindexPods(String repoKey) {

        // Keys that have no local repo descriptor are rejected here and never queued.
        LocalRepoDescriptor localRepoDescriptor = repoService.localRepoDescriptorByKey(repoKey);
        if (localRepoDescriptor == null) {
            log.warn("Reindex is only available for local repositories.");
            return;
        }
        log.info("Reindex requested for repository {}", repoKey);
        // The key is queued before the permit is tried, so a run already in progress picks it up
        // in its while loop even if this call returns early.
        indexRequestSet.add(localRepoDescriptor.getKey());

        //Only start a new reindex process if there is no other reindexing process running.
        if (!indexSemaphore.tryAcquire()) {
            log.debug("Received CocoaPods repository reindex request, but a reindexing process is already running.");
            return;
        }

        // The call goes through the bean from the context rather than to this instance directly,
        // so it reaches the method that the interface marks @Async.
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.asyncReindex();
    }

    @Override
    public void asyncReindex() {
        try {
            log.debug("Checking for CocoaPods repository reindex requests.");

            // Each pass takes a snapshot of the queued keys. The loop ends only when a check finds
            // the set empty.
            while (!indexRequestSet.isEmpty()) {
                // Only the copied keys are removed from the set, so keys added mid-batch stay
                // queued for the next round.
                Set<String> repoKeys = copyAndClearCalculationRequests();
                for (String repoKey : repoKeys) {
                    // Every item found by getAllPods is cast to FileInfo and wrapped as an Add
                    // event. toArray keeps the order of the list.
                    IndexEvent[] events = getAllPods(repoKey).parallelStream()
                            .map(itemInfo -> new ArtifactoryArtifact((FileInfo) itemInfo))
                            .map(IndexEvent.Add::new)
                            .toArray(IndexEvent[]::new);

                    // Repositories with no matching archives are skipped, so the indexer never
                    // runs with an empty event array.
                    if (events.length > 0) {
                        log.debug("Reindexing repo {}", repoKey);
                        index(RepoPathFactory.create(repoKey, ""), events);
                        log.info("Finished indexing CocoaPods repository {}", repoKey);
                    }
                }
            }
        } finally {
            indexSemaphore.release();
            // A request may have been queued after the loop saw an empty set but before the release.
            if (!indexRequestSet.isEmpty() && indexSemaphore.tryAcquire()) {
                // The permit acquired just above now belongs to this new run, which releases it in
                // its own finally block.
                ContextHelper.get().beanForType(CocoaPodsService.class).asyncReindex();
            }
        }
    }

    private List<ItemInfo> getAllPods(String repoKey) {
        log.debug("Running AQL search for all pods in repo {}", repoKey);
        // The query matches any item in the repo whose name ends in .tgz or .tar.gz and is not
        // excluded by the three name patterns below.
        AqlApiItem allPodsQuery = AqlApiItem.create()
                .filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.path().matches("*"),
                        AqlApiItem.or(
                                AqlApiItem.name().matches("*.tgz"),
                                AqlApiItem.name().matches("*.tar.gz")),
                        AqlApiItem.and(
                                AqlApiItem.name().notMatches("gitrefs"),
                                AqlApiItem.name().notMatches(".specs/master.tar.gz"),
                                AqlApiItem.name().notMatches(".specs/unmodified-master.tar.gz"))
                ));
        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(allPodsQuery);

        // Each AQL row is converted to file info. Collecting to a list keeps the row order even
        // though the stream is parallel.
        List<ItemInfo> allPods = results.getResults().parallelStream().map(AqlConverts.toFileInfo).collect(Collectors.toList());
        log.debug("Found {} pods in repo {}", allPods.size(), repoKey);
        return allPods;
    }

    private RepoPath getPackagePath(AqlApiItem query) {
        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(query);
        // An empty result gives null; otherwise only the row at index 0 is turned into a RepoPath.
        if (results.getSize() < 1) {
            return null;
        }
        return AqlUtils.fromAql(results.getResult(0));
    }

    /**
     * Copy the {@link #indexRequestSet} and remove the copied keys from it.
     * A clear method will not be appropriate, because may cause a missing items in case of concurrent
     * reindexing requests.
     */
    private Set<String> copyAndClearCalculationRequests() {
        Set<String> requestsImage = indexRequestSet.clone();
        // For example, if the set is {a, b} when cloned and c is added before removeAll, the set
        // is left as {c} for the next round.
        indexRequestSet.removeAll(requestsImage);
        return requestsImage;
    }
}
