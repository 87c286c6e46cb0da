package org.talleto.addon.bower;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;

import org.talleto.addon.bower.repomd.BowerPackageWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemNodeFilter;
import org.talleto.storage.fs.tree.ItemTree;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.bower.BowerIndexEvent;
import org.jalrenor.repomd.bower.BowerMetadataExtractor;
import org.jalrenor.repomd.bower.BowerMetadataIndexer;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Bower service implementation
 *
 */
@Service
public class BowerServiceImpl implements BowerService {
    private static final Logger log = LoggerFactory.getLogger(BowerServiceImpl.class);

    /**
     * Used as a concurrent set of repo keys (key equals value), so repeated requests for one repo
     * collapse into a single entry.
     */
    private ConcurrentHashMap<String, String> reindexRequestMap = new ConcurrentHashMap<>();
    /**
     * Single permit: at most one reindex run at a time. It is taken in
     * requestAsyncReindexBowerPackages and released only by asyncReindex.
     */
    private Semaphore indexSemaphore = new Semaphore(1);

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    /**
     * Extracts, parses and returns Bower metadata of an existing Bower package.
     *
     * @param repoPath A path of an existing Bower package.
     * @return A parsed {@link BowerMetadata}, if exist.
     */
    @Override
    public BowerMetadata getBowerMetadata(RepoPath repoPath) {
        ArtifactoryService<BowerWorkContext> repo = new ArtifactoryService(
                new BowerPackageWorkContext(repoPath), repoPath.getRepoKey());

        return new BowerMetadataExtractor().extract(repo, repo.artifact(repoPath.getPath()));
    }

    /**
     * Indexes a Bower package.
     *
     * @param fileInfo the Bower package file.
     * @param version version of the package
     */
    @Override
    public void addBowerPackage(FileInfo fileInfo, String version) {
        BowerIndexEvent.Add addEvent = new BowerIndexEvent.Add(new ArtifactoryArtifact(fileInfo), version);
        BowerWorkContext context = new BowerPackageWorkContext(fileInfo.getRepoPath());
        ArtifactoryService repo = new ArtifactoryService((WorkContext) context, fileInfo.getRepoKey());

        BowerMetadataIndexer bowerMetadataIndexer = new BowerMetadataIndexer();
        bowerMetadataIndexer.index(repo, new BowerIndexEvent[]{addEvent});
    }


    /**
     * Perform Bower packaging remove operation (actually does nothing).
     *
     * @param fileInfo the Bower package file info.
     */
    @Override
    public void removeBowerPackage(FileInfo fileInfo) {
    }

    /**
     * Use standard criteria to determine if the file is a Bower package.
     *
     * @param fileName File name to check.
     * @return True if the file is a Bower package.
     */
    @Override
    public boolean isBowerFile(String fileName) {
        return BowerUtils.isBowerFile(fileName);
    }

    /**
     * Re-indexes all Bower packages in the specified repository by recursively walking the repository trees.
     *
     * @param repoKey Key of repository to reindex.
     */
    @Override
    public void requestAsyncReindexBowerPackages(String repoKey) {
        LocalRepoDescriptor localRepoDescriptor = repoService.localOrCachedRepoDescriptorByKey(repoKey);
        // Local or cached repos are queued directly. Otherwise a virtual repo is expanded into its
        // Bower repos. The request is dropped if neither applies.
        if (localRepoDescriptor == null && !tryRequestReindexOnVirtual(repoKey)) {
            return;
        }

        // In the virtual case the keys were already queued by tryRequestReindexOnVirtual.
        if (localRepoDescriptor != null) {
            reindexRequestMap.put(localRepoDescriptor.getKey(), localRepoDescriptor.getKey());
        }

        // do the actual reindex async, and block concurrent requests
        if (!indexSemaphore.tryAcquire()) {
            // The key stays queued, and the running loop picks it up because it drains the map
            // until empty.
            log.debug("Received repository Bower packages reindex request, but a reindexing process is already running.");
        } else {
            // Called through the context bean so the @Async proxy applies; a call on this would
            // run synchronously. The permit taken above is released by that call.
            ContextHelper.get().beanForType(BowerService.class).asyncReindex();
        }
    }

    /**
     * This method is the actual one that runs asynchronously to reindex Bower packages.
     */
    @Override
    public void asyncReindex() {
        try {
            // check to see if a new reindex request has arrived (while this one was running)
            log.debug("Checking for repository Bower packages reindex requests.");
            // Repeats until empty because requests can arrive during a run. ConcurrentHashMap
            // iterators tolerate concurrent puts and removes.
            while (!reindexRequestMap.isEmpty()) {
                Map.Entry<String, String> current;
                for (Iterator<Map.Entry<String, String>> it = reindexRequestMap.entrySet().iterator(); it.hasNext(); ) {
                    current = it.next();
                    String repoKey = current.getKey();
                    // Removed before walking, so a request for the same repo made during the walk
                    // queues it again.
                    reindexRequestMap.remove(repoKey);

                    // walk the repository Bower packages nodes
                    RepoPath rootRepoPath = InternalRepoPathFactory.repoRootPath(repoKey);
                    ItemTree itemTree = getBowerPackagesTreeNode(rootRepoPath);
                    ItemNode rootNode = itemTree.getRootNode();
                    // A null root means the path does not exist or nothing passed the filter.
                    if (rootNode != null) {
                        // recursively reindex all Bower packages under the repository tree node
                        log.info("Recursively reindexing Bower packages under '{}'.", rootRepoPath);
                        indexBowerPackagesRecursively(rootNode);
                    } else {
                        // repo path doesn't exist or no Bower packages found
                        log.warn("Root repository path for Bower packages reindexing not found: {}", rootRepoPath);
                    }
                }
            }
        } finally {
            // Released in finally so a failed run does not block all later reindex requests.
            indexSemaphore.release();
            // A request may have been queued after the loop saw an empty map but before the release.
            if (!reindexRequestMap.isEmpty() && indexSemaphore.tryAcquire()) {
                ContextHelper.get().beanForType(BowerService.class).asyncReindex();
            }
        }
    }

    private boolean tryRequestReindexOnVirtual(String repoKey) {
        boolean isSuccess = false;
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.error("Received repository Bower packages reindex request for non existing repository '{}'.", repoKey);
            return false;
        }

        // Only Bower-typed local and cached repos are queued. Returns true if at least one was.
        for (LocalRepo localRepo : virtualRepo.getResolvedLocalAndCachedRepos()) {
            if (localRepo.getDescriptor().getType().equals(RepoType.Bower)) {
                reindexRequestMap.put(localRepo.getKey(), localRepo.getKey());
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    private ItemTree getBowerPackagesTreeNode(RepoPath rootRepoPath) {
        // Folders are always accepted so the walk descends. Files are kept only if they are Bower
        // files.
        ItemTree itemTree = new ItemTree(rootRepoPath, new ItemNodeFilter() {
            @Override
            public boolean accepts(@Nonnull ItemInfo itemInfo) {
                //When its a folder you have to tell if to go inside
                //when it is a file you have to tell if to collect it
                return itemInfo.isFolder() || isBowerFile(itemInfo.getName());
            }
        });
        return itemTree;
    }

    /**
     * Leaves are files that passed the tree filter. Any non-folder item is cast to FileInfo.
     */
    private void indexBowerPackagesRecursively(ItemNode treeNode) {
        if (!treeNode.isFolder()) {
            addBowerPackage((FileInfo) treeNode.getItemInfo(), getVersionFromProperty(treeNode));
        } else {
            List<ItemNode> children = treeNode.getChildren();
            if (children != null) {
                for (ItemNode child : children) {
                    indexBowerPackagesRecursively(child);
                }
            }
        }
    }

    /**
     * Uses only the bower.version property, with no fallback to the package metadata as in
     * BowerAddonImpl.
     */
    private String getVersionFromProperty(ItemNode treeNode) {
        Properties existingProperties = propertiesService.getProperties(treeNode.getRepoPath());
        return existingProperties.getFirst("bower.version");
    }
}
