/*
 * Indexes NuGet package files and keeps a per-repository package cache in step, sending each cache
 * add or remove to HA peers as a work item. Reindex requests are queued in a concurrent map keyed
 * by repository key. A single-permit semaphore lets only one executeAsyncReindexNuPkgs loop drain
 * that map; the loop walks each repository tree, indexes every .nupkg file and then forces a cache
 * rebuild. Reindex starts and per-file extraction go through the InternalNuGetAddon bean fetched
 * from the addons manager or the context, not through this instance. The class is also the factory
 * that builds NuGet remote repositories.
 */
package org.talleto.addon.nuget;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.talleto.addon.Addon;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.ha.message.NuPkgAddBaseMessage;
import org.talleto.addon.ha.message.NuPkgRemoveBaseMessage;
import org.talleto.addon.ha.workitem.HaNugetMessageWorkItem;
import org.talleto.addon.nuget.repomd.NuGetArtifactoryService;
import org.talleto.addon.nuget.repomd.NuGetPackageWorkContext;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.ResearchService;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.nuget.NuDependency;
import org.talleto.nuget.NuMetaData;
import org.talleto.nuget.NuSpecFrameworkAssembly;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.HttpRepoFactory;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.talleto.util.CollectionUtils;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.nuget.NuGetMetadataExtractor;
import org.jalrenor.repomd.nuget.NuGetMetadataIndexer;
import org.talleto.addon.nuget.spec.NuSpecDependency;
import org.talleto.addon.nuget.spec.NuSpecDependencyGroup;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NuGetAddonImpl implements InternalNuGetAddon, UiNuGetAddon, Addon, HttpRepoFactory {
    private static final Logger log = LoggerFactory.getLogger(NuGetAddonImpl.class);
    /**
     * Pending reindex requests, with the repository key as both key and value, so the map acts as
     * a concurrent set and repeated requests for one repository collapse into one entry.
     */
    private ConcurrentHashMap<String, String> reindexRequestMap = new ConcurrentHashMap<>();
    /**
     * Single permit, taken by whichever request starts the drain loop and released only when that
     * loop ends, so at most one loop runs at a time.
     */
    private Semaphore indexSemaphore = new Semaphore(1);
    private AddonsManager addonsManager;
    private InternalRepositoryService repoService;
    private ResearchService researchService;
    private PropertiesService propertiesService;
    private RepositoryService repositoryService;
    private InternalNuGetService nuGetService;

    @Autowired
    public NuGetAddonImpl(AddonsManager addonsManager, InternalRepositoryService repoService,
                          ResearchService researchService, PropertiesService propertiesService,
                          RepositoryService repositoryService, InternalNuGetService nuGetService) {
        this.addonsManager = addonsManager;
        this.repoService = repoService;
        this.researchService = researchService;
        this.propertiesService = propertiesService;
        this.repositoryService = repositoryService;
        this.nuGetService = nuGetService;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void extractNuPkgInfo(FileInfo fileInfo, MutableStatusHolder statusHolder, boolean addToCache) {
        RepoPath repoPath = fileInfo.getRepoPath();
        NuGetPackageWorkContext context = new NuGetPackageWorkContext(repoPath);
        NuGetArtifactoryService repo = new NuGetArtifactoryService(context, fileInfo.getRepoKey());
        IndexEvent.Add addEvent = new IndexEvent.Add(new ArtifactoryArtifact(fileInfo));
        new NuGetMetadataIndexer().index(repo, new IndexEvent[]{addEvent});

        // The synchronous variant passes false, so files indexed during a recursive reindex are
        // not added one by one; the forced populateCacheIfNeeded after each repository covers them
        // instead.
        if (addToCache) {
            addNuPkgToRepoCache(repoPath, propertiesService.getProperties(repoPath));
        }
    }

    @Override
    public void extractNuPkgInfoSynchronously(FileInfo file, MutableStatusHolder statusHolder) {
        extractNuPkgInfo(file, statusHolder, false);
    }

    @Override
    public void afterRepoInit(String repoKey) {
        nuGetService.populateCacheIfNeeded(repoKey, false);
    }

    @Override
    public NuMetaData getNutSpecMetaData(RepoPath nuGetRepoPath) {
        NuGetPackageWorkContext context = new NuGetPackageWorkContext(nuGetRepoPath);
        NuGetArtifactoryService repo = new NuGetArtifactoryService(context, nuGetRepoPath.getRepoKey());
        NuSpecMetadata metadata = new NuGetMetadataExtractor().extract(repo, repo.artifact(nuGetRepoPath.getPath()));
        return metadata.isValid() ? populateNuMetaData(metadata) :  null;
    }

    /**
     * Copies the nuspec fields into a NuMetaData and flattens dependencies: a plain dependency
     * gets a null target framework, and each member of a group gets the group's framework. Empty
     * assembly and dependency lists are passed on as null.
     */
    private NuMetaData populateNuMetaData(NuSpecMetadata nuSpecMetadata) {
        List<NuSpecFrameworkAssembly> nuSpecFrameworkAssemblies = new ArrayList<>();
        if(nuSpecMetadata.getFrameworkAssemblies() != null && !nuSpecMetadata.getFrameworkAssemblies().isEmpty()) {
            nuSpecMetadata.getFrameworkAssemblies().forEach(frameworkAssembly -> nuSpecFrameworkAssemblies.add(
                new NuSpecFrameworkAssembly(frameworkAssembly.getAssemblyName(),
                        frameworkAssembly.getTargetFramework())));
        }

        List<NuDependency> nuSpecDependencies = new ArrayList<>();
        if(nuSpecMetadata.getDependencies() != null && !nuSpecMetadata.getDependencies().isEmpty()) {
            nuSpecMetadata.getDependencies().forEach(dependency -> {
                // Example: a plain dependency X 2.0 gives (X, 2.0, null), and a group for net45
                // holding A 1.0 and B with no version gives (A, 1.0, net45) and (B, -, net45).
                if(dependency instanceof NuSpecDependency) {
                    NuSpecDependency nuSpecDependency = (NuSpecDependency) dependency;
                    nuSpecDependencies.add(new NuDependency(nuSpecDependency.getId(), nuSpecDependency.getVersion(),
                            null));
                } else if(dependency instanceof NuSpecDependencyGroup) {
                    NuSpecDependencyGroup nuSpecDependencyGroup = (NuSpecDependencyGroup) dependency;
                    if(nuSpecDependencyGroup.getDependencies() != null) {
                        nuSpecDependencyGroup.getDependencies().forEach(nuSpecDependency ->
                        {
                            // A missing framework or version on a grouped dependency is shown as
                            // "-".
                            String targetFramework = nuSpecDependencyGroup.getTargetFramework() != null ?
                                    nuSpecDependencyGroup.getTargetFramework() : "-";
                            String version = nuSpecDependency.getVersion() != null ? nuSpecDependency.getVersion() : "-";
                            nuSpecDependencies.add(new NuDependency(nuSpecDependency.getId(), version, targetFramework));
                        }
                    );
                    } else {
                        // A group with no dependency list still records one row so its framework
                        // is listed; here a null framework stays null rather than becoming "-".
                        nuSpecDependencies.add(new NuDependency("-", "-", nuSpecDependencyGroup.getTargetFramework()));
                    }
                }
            });
        }

        return new NuMetaData(nuSpecMetadata.getId(), nuSpecMetadata.getVersion(), nuSpecMetadata.getTitle(),
                nuSpecMetadata.getAuthors(), nuSpecMetadata.getOwners(), nuSpecMetadata.getLicenseUrl(),
                nuSpecMetadata.getProjectUrl(), nuSpecMetadata.getIconUrl(),
                nuSpecMetadata.isRequireLicenseAcceptance(), nuSpecMetadata.getDescription(),
                nuSpecMetadata.getSummary(), nuSpecMetadata.getLanguage(),
                nuSpecMetadata.getTags(), nuSpecMetadata.getReleaseNotes(),
                nuSpecMetadata.getCopyright(), nuSpecDependencies.isEmpty() ? null : nuSpecDependencies,
                nuSpecMetadata.getReferences(), nuSpecFrameworkAssemblies.isEmpty() ? null : nuSpecFrameworkAssemblies);

    }

    @Override
    public void requestAsyncReindexNuPkgs(String repoKey) {
        LocalRepoDescriptor localRepoDescriptor = repoService.localOrCachedRepoDescriptorByKey(repoKey);
        if (localRepoDescriptor == null) {
            if (!tryRequestReindexOnVirtual(repoKey, repoService)) {
                return;
            }
        } else {
            reindexRequestMap.put(localRepoDescriptor.getKey(), localRepoDescriptor.getKey());
        }
        // When the loop is already busy, this request relies on that loop's while check, or its
        // re-check after releasing the semaphore, to reach the queued key.
        if (!indexSemaphore.tryAcquire()) {
            log.debug("Received repository NuPkgs reindex request, but a reindexing process is already " + "running.");
            return;
        }
        // Winning the permit makes this caller the one that starts the loop, and that loop
        // releases the permit in its finally block.
        InternalNuGetAddon internalNuGetAddon = addonsManager.addonByType(InternalNuGetAddon.class);
        internalNuGetAddon.executeAsyncReindexNuPkgs();
    }

    /**
     * Queues every resolved local or cached member of the virtual whose type is NuGet and returns
     * true if at least one was queued. Example: a virtual over one NuGet and one Maven local
     * queues only the NuGet key and returns true.
     */
    private boolean tryRequestReindexOnVirtual(String repoKey, InternalRepositoryService repoService) {
        boolean isSuccess = false;
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.error("Received repository NuPkgs reindex request for non existing repository '{}'.", repoKey);
            return isSuccess;
        }

        for (LocalRepo localRepo : virtualRepo.getResolvedLocalAndCachedRepos()) {
            if (localRepo.getDescriptor().getType().equals(RepoType.NuGet)) {
                reindexRequestMap.put(localRepo.getKey(), localRepo.getKey());
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    @Override
    public void executeAsyncReindexNuPkgs() {
        try {
            log.debug("Checking for repository NuPkgs reindex requests.");
            while (!reindexRequestMap.isEmpty()) {
                // ConcurrentHashMap iterators are weakly consistent, so removing entries during
                // this iteration is allowed and raises no ConcurrentModificationException.
                for (Map.Entry<String, String> current : reindexRequestMap.entrySet()) {
                    String repoKey = current.getKey();
                    // The key is removed before its work starts, so a new request for the same
                    // repository arriving during the work is queued again and processed once more.
                    reindexRequestMap.remove(repoKey);
                    RepoPath rootRepoPath = InternalRepoPathFactory.repoRootPath(repoKey);
                    ItemTree itemTree = getNuGetPackagesTreeNode(rootRepoPath);
                    ItemNode rootNode = itemTree.getRootNode();
                    MutableStatusHolder statusHolder = new BasicStatusHolder();
                    if (rootNode != null) {
                        log.info("Recursively reindexing NuGet packages under '{}'.", rootRepoPath);
                        indexNupkgsRecursively(rootNode, statusHolder);
                    } else {
                        log.warn("Root repository path for NuGet packages reindexing not found: {}", rootRepoPath);
                    }
                    // Runs even when the root was not found, so the cache for the key is still
                    // rebuilt.
                    nuGetService.populateCacheIfNeeded(repoKey, true);
                }
            }
        } finally {
            // Releasing in finally means an exception in one repository still frees the permit for
            // later requests, though keys left in the map wait for the re-check below or the next
            // request.
            indexSemaphore.release();
        }
        // A request that queues its key after the while check found the map empty, but fails
        // tryAcquire because the permit is still held, would otherwise wait; this re-check picks
        // it up, and tryAcquire keeps two loops from starting.
        if (!reindexRequestMap.isEmpty() && indexSemaphore.tryAcquire()) {
            addonsManager.addonByType(InternalNuGetAddon.class).executeAsyncReindexNuPkgs();
        }
    }

    /**
     * The tree keeps only folders and files ending in ".nupkg", so every leaf reached later is a
     * package file.
     */
    private ItemTree getNuGetPackagesTreeNode(RepoPath rootRepoPath) {
        return new ItemTree(rootRepoPath, (itemInfo) ->
                itemInfo.isFolder() || itemInfo.getName().endsWith(".nupkg"));
    }

    /**
     * Depth-first walk: each non-folder node is cast to FileInfo and extracted without a cache
     * add; folders whose child list is null are skipped.
     */
    private void indexNupkgsRecursively(ItemNode treeNode, MutableStatusHolder statusHolder) {
        if (!treeNode.isFolder()) {
            getAdvisedMe().extractNuPkgInfoSynchronously((FileInfo) treeNode.getItemInfo(), statusHolder);
        } else {
            List<ItemNode> children = treeNode.getChildren();
            if (children != null) {
                for (ItemNode child : children) {
                    indexNupkgsRecursively(child, statusHolder);
                }
            }
        }
    }

    @Override
    public void addNuPkgToRepoCache(RepoPath repoPath, Properties properties) {
        internalAddNuPkgToRepoCache(repoPath, properties);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // get the current server id, to be used as the source server id.
        String memberId = haAddon.getCurrentMemberServerId();
        Map<String, Set<String>> propsMap = propsToMultiMap(properties);
        NuPkgAddBaseMessage haMessage = new NuPkgAddBaseMessage(repoPath.getRepoKey(), repoPath.getPath(), propsMap,
                memberId);
        HaNugetMessageWorkItem workItem = new HaNugetMessageWorkItem(haMessage);
        haAddon.notifyAsync(workItem);
    }

    /**
     * Turns the properties into a key-to-value-set map, dropping keys whose value set is null or
     * empty; null properties give an immutable empty map. A key with several values appears once
     * per value in entries(), e.g. os=win and os=linux, and each pass puts the same set {win,
     * linux}.
     */
    private Map<String, Set<String>> propsToMultiMap(Properties properties) {
        Map<String, Set<String>> propsMap = null;
        if (properties != null) {
            propsMap = Maps.newHashMap();
            Set<Map.Entry<String, String>> entries = properties.entries();
            for (Map.Entry<String, String> entry : entries) {
                Set<String> values = properties.get(entry.getKey());
                if (CollectionUtils.notNullOrEmpty(values)) {
                    propsMap.put(entry.getKey(), values);
                }
            }
        }
        return propsMap != null ? propsMap : Collections.emptyMap();
    }

    @Override
    public void addNuPkgToRepoCacheAsync(RepoPath repoPath, Properties properties) {
        addNuPkgToRepoCache(repoPath, properties);
    }

    @Override
    public void removeNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion) {
        internalRemoveNuPkgFromRepoCache(repoPath, packageId, packageVersion);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // get the current server id, to be used as the source server id.
        String memberId = haAddon.getCurrentMemberServerId();
        // This message takes the path before the repository key, the reverse of the add message's
        // argument order.
        NuPkgRemoveBaseMessage message = new NuPkgRemoveBaseMessage(repoPath.getPath(), repoPath.getRepoKey(),
                packageId, packageVersion, memberId);
        HaNugetMessageWorkItem workItem = new HaNugetMessageWorkItem(message);
        haAddon.notifyAsync(workItem);
    }

    @Override
    public void internalAddNuPkgToRepoCache(RepoPath repoPath, Properties properties) {
        if (!ConstantValues.inMemoryNuGetRemoteCaches.getBoolean() &&
                repositoryService.localRepoDescriptorByKey(repoPath.getRepoKey()) == null) {
            log.debug("Skipped adding NuPkg to repository cache, check that inMemoryNuGetRemoteCaches property is " +
                    "true or that the repoKey '{}' is a local repository.", repoPath.getRepoKey());
        } else {
            nuGetService.addNuPkgToRepoCache(repoPath, properties);
        }
    }

    @Override
    public void internalRemoveNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion) {
        // Same gate as the add path: remote entries are removed only when in-memory remote caches
        // are enabled.
        if (ConstantValues.inMemoryNuGetRemoteCaches.getBoolean() ||
                (repositoryService.localRepoDescriptorByKey(repoPath.getRepoKey()) != null)) {
            nuGetService.removeNuPkgFromRepoCache(repoPath, packageId, packageVersion);
        }
    }

    /**
     * Returns the container's InternalNuGetAddon bean rather than this instance, so per-file
     * extraction goes through that bean.
     */
    private InternalNuGetAddon getAdvisedMe() {
        return ContextHelper.get().beanForType(InternalNuGetAddon.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRepo build(HttpRepoDescriptor repoDescriptor, boolean offlineMode, RemoteRepo oldRemoteRepo) {
        // Builds the NuGet remote repository, handing over the previous remote repository instance
        // given by the caller.
        return new NuGetHttpRepo(repoDescriptor, repoService, addonsManager, researchService,
                offlineMode, oldRemoteRepo);
    }

    /**
     * @return Returns RepositoryType this factory can handle.
     */
    @Override
    public RepoType getRepoType() {
        return RepoType.NuGet;
    }
}
