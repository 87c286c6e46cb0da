/*
 * Keeps npm package index metadata in step with tarballs in a repository. Adds and removes become
 * NpmIndexEvents wrapped in NpmMetadataWorkItems. These are sent to the @Async methods through the
 * bean taken from the context, so they run on a work queue. That queue merges items with the same
 * unique key, and the merged events are indexed as one batch. A repository reindex walks the tree
 * of .tgz files and queues one Add event for each distinct package name.
 */
package org.talleto.addon.npm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.helpers.NpmRepositoryTypeHelper;
import org.talleto.addon.npm.repomd.NpmArtifactoryArtifact;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.talleto.util.PerfTimer;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.npm.NpmIndexEvent;
import org.jalrenor.repomd.npm.NpmMetadataExtractor;
import org.jalrenor.repomd.npm.NpmPackageMetadataIndexer;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NpmServiceImpl implements NpmService {
    private static final Logger log = LoggerFactory.getLogger(NpmServiceImpl.class);

    private PropertiesService propertiesService;
    private InternalRepositoryService repositoryService;
    private NpmRepositoryTypeHelper typeHelper;
    private final NpmMetadataExtractor npmMetadataExtractor = new NpmMetadataExtractor();

    @Autowired
    public NpmServiceImpl(PropertiesService propertiesService, NpmRepositoryTypeHelper typeHelper,
                          InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        this.propertiesService = propertiesService;
        this.typeHelper = typeHelper;
    }

    @Nullable
    @Override
    public NpmMetadata getNpmMetadata(RepoPath repoPath) {
        log.debug("Starting to get package metadata for package:{}", repoPath);

        // A null path yields null at once, before any work context is created.
        if (repoPath == null) {
            return null;
        }

        // Each call builds its own work context; the finally block shuts its thread pool on every
        // exit, including early returns and failures.
        NpmPackageWorkContext context = new NpmPackageWorkContext(repoPath);
        try {
            NpmArtifactoryService repo = new NpmArtifactoryService(context, repoPath.getRepoKey());
            Artifact artifact = repo.artifact(repoPath.getPath());

            if (artifact == null) {
                return null;
            }

            return extract(repo, artifact);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed extract {} ", repoPath, e);
            }
        } finally {
            context.shutdownThreadPool();
            log.debug("Finished getting package metadata for package:{}", repoPath);
        }
        return null;
    }

    /**
     * This is kept as a separate protected method so a subclass can supply other extraction.
     */
    protected NpmMetadata extract(NpmArtifactoryService repo, Artifact artifact) {
        return npmMetadataExtractor.extract(repo, artifact);
    }

    @Override
    public void addOrUpdateNpmPackage(FileInfo fileInfo, Set<String> deletedDistTagsProps) {
        // Name and version are read synchronously from the artifact; if that read fails, nothing
        // is queued and only a warning is logged.
        NpmMetadata npmMetadata = getNpmMetadata(fileInfo.getRepoPath());
        if (npmMetadata == null) {
            log.warn("Add failed. Could not get NpmMetadata {}", fileInfo.getRepoPath());
            return;
        }

        String name = npmMetadata.name;
        String version = npmMetadata.version;

        NpmIndexEvent.Add addEvent = new NpmIndexEvent.Add(new NpmArtifactoryArtifact(fileInfo), name, version,
                deletedDistTagsProps);

        if (log.isDebugEnabled()) {
            log.debug("Add index event for package:{} with deleted tags:{}", fileInfo.getRepoPath(),
                    Arrays.toString(addEvent.getDeletedDistTagsProperties().toArray()));
        }

        // The call goes through the NpmService bean from the context rather than this, so it
        // passes through the container's handling of the @Async declared on the interface.
        ContextHelper.get().beanForType(NpmService.class)
                .calculateNpmMetadataAsync(new NpmMetadataWorkItem(fileInfo, addEvent));
    }

    @Override
    public void removeNpmPackage(FileInfo fileInfo, Set<String> deletedDistTagsProps) {
        Properties properties = propertiesService.getProperties(fileInfo.getRepoPath());
        // Removal takes name and version from the artifact's stored npm.name and npm.version
        // properties instead of reading the archive; if either is blank, no delete event is
        // queued.
        String name = properties.getFirst("npm.name");
        String version = properties.getFirst("npm.version");

        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {

            NpmIndexEvent.Delete deleteEvent = new NpmIndexEvent.Delete(new NpmArtifactoryArtifact(fileInfo),
                    name, version, deletedDistTagsProps);
            ContextHelper.get().beanForType(NpmService.class)
                    .calculateNpmMetadataAsync(new NpmMetadataWorkItem(fileInfo, deleteEvent));
        }
    }

    @Override
    public void calculateNpmMetadataAsync(NpmMetadataWorkItem npmMetadataWorkItem) {
        log.debug("Started Npm work queue with event key:{}", npmMetadataWorkItem.getUniqueKey());

        // The queue passes in every work item merged under the same unique key, e.g. all Add
        // events for package foo in one repository, and their events are indexed together.
        NpmIndexEvent[] events = npmMetadataWorkItem.getIdenticalWorkItems().stream()
                .map(npmWorkItem -> ((NpmMetadataWorkItem) npmWorkItem).getEvent())
                .toArray(NpmIndexEvent[]::new);

        // Queued adds and removes build on the package's existing metadata (true), whereas
        // reindexing passes false.
        indexNpmPackage(npmMetadataWorkItem.getFileInfo(), events, true);
    }

    @Override
    public void reindexNpmMetadataAsync(NpmMetadataWorkItem npmMetadataWorkItem) {
        log.debug("Started Npm reindex work queue with event key:{}", npmMetadataWorkItem.getUniqueKey());
        indexNpmPackage(npmMetadataWorkItem.getFileInfo(), new NpmIndexEvent[]{npmMetadataWorkItem.getEvent()}, false);
    }

    @Override
    public void reindexRepo(RepoPath repoPath) {
        // Only a local repository whose path exists is reindexed; a virtual key, which
        // NpmAddonImpl lets through, ends in the skip log.
        if (typeHelper.isLocal(repoPath.getRepoKey()) && repositoryService.exists(repoPath)) {
            reindexLocalRepo(repoPath);
        } else {
            log.info("Skip reindex - since {} not exist/valid repository path", repoPath);
        }
    }

    private void reindexLocalRepo(RepoPath repoRepoPath) {
        log.info("Npm metadata recalculation has been started for path '{}'", repoRepoPath);
        PerfTimer timer = new PerfTimer();
        // The tree keeps folders and files ending in .tgz, so other files are never visited or
        // read.
        ItemTree itemTree = new ItemTree(repoRepoPath, info -> info.isFolder() || info.getName().endsWith(".tgz"));
        ItemNode rootNode = itemTree.getRootNode();
        if (rootNode != null) {
            log.info("Recursively reindexing npm packages under '{}'.", repoRepoPath);
            indexNpmPackagesRecursively(rootNode, new ArrayList<>());
        } else {
            log.warn("Root repository path for npm packages reindexing not found: {}", repoRepoPath);
        }
        timer.stop();
        log.info("Finished npm metadata recalculation for repo '{}' in {}", repoRepoPath.getRepoKey(), timer);
    }

    /**
     * The packages list holds the names already queued and is shared across the whole recursion,
     * so a name is queued at most once per reindex.
     */
    void indexNpmPackagesRecursively(ItemNode treeNode, List<String> packages) {
        // A file given as the root is handled directly; a folder with null children is skipped.
        if (!treeNode.isFolder()) {
            indexNpmPackageIfNeeded(packages, treeNode);
            return;
        }

        List<ItemNode> children = treeNode.getChildren();
        if (children != null) {
            for (ItemNode child : children) {
                if (child.isFolder()) {
                    indexNpmPackagesRecursively(child, packages);
                } else {
                    indexNpmPackageIfNeeded(packages, child);
                }
            }
        }
    }

    private void indexNpmPackageIfNeeded(List<String> packages, ItemNode child) {
        FileInfo fileInfo = (FileInfo) child.getItemInfo();
        NpmMetadata npmMetadata = getNpmMetadata(fileInfo.getRepoPath());
        if (npmMetadata == null) {
            log.warn("Skip reindexNpmPackage on {}, Could not get NpmMetadata", fileInfo.getRepoPath());
            return;
        } else if (!packages.contains(npmMetadata.name)) {
            packages.add(npmMetadata.name);
            NpmIndexEvent.Add addEvent = new NpmIndexEvent.Add(
                    new NpmArtifactoryArtifact(fileInfo), npmMetadata.name, npmMetadata.version, new HashSet<>());
            ContextHelper.get().beanForType(NpmService.class).reindexNpmMetadataAsync(
                    new NpmMetadataWorkItem(fileInfo, addEvent));
        }
    }

    private void indexNpmPackage(FileInfo fileInfo, NpmIndexEvent[] events, boolean useExistingMetadata) {
        // An empty batch does nothing; without this check, events[0] below would throw.
        if (events.length == 0) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Started to index:{}, number of related events:{}, events info:{}",
                    fileInfo.getRepoPath(), events.length, Arrays.toString(events));
        }

        // The context is keyed on the first event's name; events in one batch share it because the
        // work item's unique key includes the package name.
        NpmPackageWorkContext context = new NpmPackageWorkContext(fileInfo.getRepoPath(), events[0].getName());
        NpmArtifactoryService repo = new NpmArtifactoryService(context, fileInfo.getRepoKey());

        new NpmPackageMetadataIndexer(useExistingMetadata).index(repo, events);
    }
}
