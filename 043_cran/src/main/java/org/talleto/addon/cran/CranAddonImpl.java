/*
 * Connects repository events on CRAN package files to the CRAN service. Adding or removing a
 * package queues an index event under its directory's PACKAGES location, then requests an
 * asynchronous recalculation for that same location. The queue key and the later drain must agree,
 * so both come from one work item's unique key. The class also classifies paths as source, binary
 * or temp package files, and converts extracted package metadata into UI model objects. It also
 * deletes cached merged metadata in the virtual CRAN repositories that contain a given real
 * repository.
 */
package org.talleto.addon.cran;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.Addon;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.service.FileService;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.cran.CranIndexEvent;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.model.CranPackageDependencyMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CranAddonImpl implements CranAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(CranAddonImpl.class);

    @Autowired
    CranService cranService;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private FileService fileService;

    @Override
    public void addCranPackage(VfsItem fsItem) {
        log.debug("Adding CRAN package {}", fsItem.getInfo().getName());
        // The cast to FileInfo assumes the item is a file, not a folder.
        CranIndexEvent.Add addEvent = new CranIndexEvent.Add(new ArtifactoryArtifact((FileInfo) fsItem.getInfo()));
        // The reindex flag is false, so the calculation only drains events queued for this
        // directory instead of rebuilding the whole repository.
        CranCalculationWorkItem packageIndexWorkItem = new CranCalculationWorkItem(fsItem.getRepoPath(), false);
        // Queuing comes before the calculation request so the calculation finds the event. For
        // repo "r" and path "src/contrib/foo_1.0.tar.gz" the key is "r/src/contrib/PACKAGES".
        cranService.addIndexEventToQueue(addEvent, packageIndexWorkItem.getUniqueKey());
        requestCranMetadataCalculation(packageIndexWorkItem);
    }

    @Override
    public void removeCranPackage(VfsItem fsItem) {
        log.debug("Removing CRAN package {}", fsItem.getInfo().getName());
        Properties properties = fsItem.getProperties();
        String pkgName = properties.getFirst("cran.name");
        String pkgVersion = properties.getFirst("cran.version");
        String pkgPath = properties.getFirst("cran.path");
        // A blank name or version only logs a warning. The remove event is still queued below with
        // whatever values were read, which may be null.
        if (StringUtils.isBlank(pkgName) || StringUtils.isBlank(pkgVersion)) {
            log.warn("Removing item {} without removing from CRAN PACKAGES file, as no properties were found",
                    fsItem.getName());
        }
        CranIndexEvent.Remove removeEvent = new CranIndexEvent.Remove(new ArtifactoryArtifact((FileInfo) fsItem.getInfo()), pkgName,
                pkgVersion, pkgPath);

        CranCalculationWorkItem packageIndexWorkItem = new CranCalculationWorkItem(fsItem.getRepoPath(), false);
        cranService.addIndexEventToQueue(removeEvent, packageIndexWorkItem.getUniqueKey());
        requestCranMetadataCalculation(packageIndexWorkItem);
    }

    @Override
    public boolean isCranSourceFile(String fileName) {
        // "src/contrib/foo_1.0.tar.gz" matches. "src/contrib/Archive/foo/foo_0.9.tar.gz" does not,
        // because it contains "/Archive/".
        return fileName.startsWith("src/contrib/") && fileName.endsWith(".tar.gz") && !fileName.contains("/Archive/");
    }

    @Override
    public boolean isCranBinaryFile(String fileName) {
        // The prefix is "bin" with no slash, so any path starting with those three characters
        // qualifies if it ends in .tgz or .zip and has no "/Archive/" segment.
        return fileName.startsWith("bin") && (fileName.endsWith(".tgz") || fileName.endsWith(".zip")) &&
                !fileName.contains("/Archive/");
    }

    @Override
    public boolean isCranTempFile(String fileName) {
        return fileName.startsWith(".temp/bin") || fileName.startsWith(".temp/src/contrib");
    }

    @Override
    public void reindexRepo(String repoKey, boolean async) {
        cranService.reindexRepo(repoKey, async);
    }

    /**
     * Returns null when the service finds no metadata. A null dependency, import or suggest list
     * stays null in the result rather than becoming empty.
     */
    public CranMetadataInfo getCranMetadataToUiModel(RepoPath path) {
        log.debug("Extracting metadata from {}", path);
        CranMetadata metadata = cranService.getMetadata(path);
        if (metadata == null) {
            log.debug("No metadata retrieved for package " + path.getPath());
            return null;
        }
        CranInfo cranInfo = new CranInfo(metadata.name, metadata.version, metadata.title, metadata.author,
                metadata.maintainer, metadata.description, metadata.license, metadata.needsCompilation);

        return new CranMetadataInfo(cranInfo, fromDependencyMetaDataList(metadata.dependencies),
                fromDependencyMetaDataList(metadata.imports), fromDependencyMetaDataList(metadata.suggests));
    }

    @Override
    public void invokeCranVirtualMetadataEviction(RealRepoDescriptor descriptor, RepoPath indexFile) {
        log.debug("Triggering virtual metadata cache eviction for local repository " + descriptor.getKey());
        // Only virtual repositories of CRAN type are evicted. Other types containing the repo are
        // skipped.
        repoService.getVirtualReposContainingRepo(descriptor)
                .stream()
                .filter(repoDescriptor -> RepoType.CRAN.equals(repoDescriptor.getType()))
                .forEach(repoDescriptor -> evictVirtualCache(repoDescriptor, indexFile));
    }

    private void requestCranMetadataCalculation(CranCalculationWorkItem packageIndexWorkItem) {
        cranService.calculateCranMetadataAsync(packageIndexWorkItem);
    }

    private void evictVirtualCache(VirtualRepoDescriptor descriptor, RepoPath indexFile) {
        RepoPath path = getRepoMetadataRoot(descriptor.getKey(), indexFile.getPath());
        // Undeploys only when the cached directory exists. A failed undeploy is logged, not
        // thrown, so the remaining virtual repositories are still processed.
        if (fileService.exists(path)) {
            BasicStatusHolder status = repoService.undeploy(path, false);
            if (status.isError()) {
                log.error("Error evicting cache on {}: {} - {}",
                        path.getRepoKey(), status.getStatusCode(), status.getStatusMsg());
            }
        }
    }

    private List<CranDependencyMetadataInfo> fromDependencyMetaDataList(List<CranPackageDependencyMetadata> dependencyMetadata) {
        // A null list maps to null, not to an empty list.
        return dependencyMetadata == null ? null :
                dependencyMetadata.stream().
                        map(this::fromDependencyMetaData).
                        collect(Collectors.toList());

    }

    private CranDependencyMetadataInfo fromDependencyMetaData(CranPackageDependencyMetadata dependencyMetadata) {
        return new CranDependencyMetadataInfo(dependencyMetadata.name, dependencyMetadata.version);
    }

    // .temp/a/b/nk.tar.gz -> .packages/a/b
    // a/b/nk.tar.gz -> .packages/a/b
    private RepoPath getRepoMetadataRoot(String repoKey, String path) {
        // The pattern is anchored with ^, so only a leading .temp/ is stripped. A .temp segment
        // deeper in the path is kept.
        String suffix = path.replaceFirst("^\\.temp/", "");
        String fixedPath = String.join("/", ".packages", PathUtils.getParent(suffix));
        return RepoPathFactory.create(repoKey, fixedPath);
    }

    public boolean isDefault() {
        return false;
    }

    @Override
    public void calculateVirtualCranMetadata(RepoPath requestedPath) {
        // Uses a non-reindex work item for the requested path. The service method is the blocking
        // variant, so this returns after the merge has run.
        cranService.calculateCranVirtualMetadataSync(new CranCalculationWorkItem(requestedPath, false));
    }

    // <repoKey>/.packages/<parent>/<hash>-<fileName>
    @Override
    public RepoPath getPackagesCachePath(String repoKey, RepoPath repoPath) {
        // The hash depends on which member repositories the caller can read. Users with different
        // read rights therefore get different cache file names.
        String hash = cranService.getHashByPermissions(repoKey, repoPath);
        String path = repoPath.getPath();
        String fileName = PathUtils.getFileName(path);
        // The prefix uses repoPath's own repo key, while the hash uses the repoKey argument. Path
        // "bin/macosx/PACKAGES" with hash "123" gives "<repo>/.packages/bin/macosx/123-PACKAGES".
        String packagesCachePath = String.join("/", repoPath.getRepoKey(), ".packages", PathUtils.getParent(path), hash + "-" + fileName);
        return RepoPathFactory.create(packagesCachePath);
    }
}
