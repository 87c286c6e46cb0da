/*
 * Links repository item events to Helm indexing and serves Helm metadata to callers. Adding or
 * removing a chart file queues an index event for its repository on HelmService and then asks for
 * a metadata calculation, which drains that queue. For virtual repositories it builds a cached
 * index path from the request URL and the member repositories the current user may read, and
 * rebuilds the index there only when no usable copy is cached. After a real repository is
 * reindexed, the cached index folders of the Helm virtual repositories that contain it are removed
 * so their merged indexes are rebuilt.
 */
package org.talleto.addon.helm;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.Addon;
import org.talleto.addon.helm.indexer.HelmCalculationWorkItem;
import org.talleto.addon.helm.indexer.HelmVirtualUrlCalculationWorkItem;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.service.FileService;
import org.jalrenor.repomd.helm.HelmIndexEvent;
import org.jalrenor.repomd.helm.model.HelmChartMetadata;
import org.jalrenor.repomd.helm.model.HelmDependencyMetadata;
import org.jalrenor.repomd.helm.model.HelmMaintainerModel;
import org.jalrenor.repomd.helm.model.HelmMetadata;
import org.jalrenor.repomd.helm.utils.HelmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HelmAddonImpl implements HelmAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(HelmAddonImpl.class);

    @Autowired
    private HelmService helmService;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private FileService fileService;

    @Autowired
    private AuthorizationService authService;

    @Override
    public void addHelmPackage(VfsItem fsItem) {
        HelmIndexEvent.Add addEvent = new HelmIndexEvent.Add(new PathUniqueArtifact((FileInfo) fsItem.getInfo()));
        helmService.addIndexEventToQueue(addEvent, fsItem.getRepoKey());
        requestHelmMetadataCalculation(fsItem.getRepoPath(), true);
    }

    @Override
    public void removeHelmPackage(VfsItem fsItem) {
        // Name and version come from the item's chart.name and chart.version properties. If either
        // is blank, both are replaced by values read from the package itself. If that also gives
        // no chart section, the entry stays in index.yaml and only a warning is logged.
        Properties properties = fsItem.getProperties();
        String chartName = properties.getFirst("chart.name"),
                chartVersion = properties.getFirst("chart.version");
        RepoPath repoPath = fsItem.getRepoPath();
        if (StringUtils.isBlank(chartName) || StringUtils.isBlank(chartVersion)) {
            HelmMetadata metadata = helmService.getMetadata(repoPath);
            if (metadata == null || metadata.helmChart == null) {
                log.warn("Removing item {} without removing from helm index.yaml file, as no properties were found",
                        fsItem.getName());
                return;
            }
            chartName = metadata.helmChart.name;
            chartVersion = metadata.helmChart.version;
        }
        HelmIndexEvent.Remove removeEvent = new HelmIndexEvent.Remove(new PathUniqueArtifact((FileInfo) fsItem.getInfo()),
                chartName, chartVersion);
        helmService.addIndexEventToQueue(removeEvent, fsItem.getRepoKey());
        requestHelmMetadataCalculation(repoPath, true);
    }

    @Override
    public void requestReindexRepo(String repoKey, boolean async) {
        helmService.reindexRepo(repoKey, async);
    }

    /**
     * Returns null when the package has no chart section. Null maintainer or dependency lists stay
     * null in the UI model rather than becoming empty lists, and each maintainer is rendered
     * through its toString.
     */
    public HelmMetadataInfo getMetadataToUiModel(RepoPath path) {
        log.debug("Extracting metadata from {}", path);
        HelmMetadata metadata = helmService.getMetadata(path);
        HelmChartMetadata chartMetadata = metadata == null ? null : metadata.helmChart;
        if (chartMetadata == null) {
            log.debug("No metadata retrieved for chart {}", path.getPath());
            return null;
        }
        List<String> maintainers = chartMetadata.maintainers == null ?
                null :
                chartMetadata.maintainers.stream().map(HelmMaintainerModel::toString).collect(Collectors.toList());
        HelmInfo helmInfo = new HelmInfo(chartMetadata.name, chartMetadata.version, chartMetadata.appVersion,
                chartMetadata.created, chartMetadata.description, chartMetadata.keywords, maintainers,
                chartMetadata.sources, chartMetadata.deprecated);
        List<HelmDependencyMetadataInfo> dependencies = metadata.dependencies == null ?
                null :
                metadata.dependencies.stream().map(this::mapHelmDependency).collect(Collectors.toList());
        return new HelmMetadataInfo(helmInfo, dependencies);
    }

    public boolean isHelmFile(String fileName) {
        return HelmUtils.isHelmFile(fileName);
    }

    /**
     * With async false, the Sync service method is called, whose annotation makes the caller wait
     * for the queued work to finish.
     */
    public void requestHelmMetadataCalculation(RepoPath path, boolean async) {
        HelmCalculationWorkItem packageIndexWorkItem = new HelmCalculationWorkItem(path);
        if (async) {
            helmService.calculateHelmMetadataAsync(packageIndexWorkItem);
        } else {
            helmService.calculateHelmMetadataSync(packageIndexWorkItem);
        }
    }

    @Override
    public RepoPath requestVirtualHelmCustomMetadataCalculation(RepoPath path, String requestUrl) {
        Set<LocalRepo> resolvedLocalRepos = Sets.newHashSet();
        Set<RemoteRepo> resolvedRemoteRepos = Sets.newHashSet();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(path.getRepoKey());
        if (virtualRepo != null) {
            virtualRepo.getResolvedLocalRepos().stream().filter(this::canReadIndex).forEach(resolvedLocalRepos::add);
            virtualRepo.getResolvedRemoteRepos().stream().filter(this::canReadIndex).forEach(resolvedRemoteRepos::add);
        }

        RepoPath customIndexPath = getCustomIndexPath(path.getRepoKey(), requestUrl, resolvedLocalRepos, resolvedRemoteRepos);
        HelmVirtualUrlCalculationWorkItem packageIndexWorkItem = new HelmVirtualUrlCalculationWorkItem(requestUrl, customIndexPath,
                resolvedLocalRepos, resolvedRemoteRepos);
        if (helmService.shouldCalculateVirtualMetadata(packageIndexWorkItem)) {
            helmService.calculateHelmVirtualMetadataSync(packageIndexWorkItem);
        }

        return customIndexPath;
    }

    @Override
    public void invokeVirtualMetadataEviction(RealRepoDescriptor descriptor) {
        log.debug("Triggering virtual metadata cache eviction for local repository {}", descriptor.getKey());
        repoService.getVirtualReposContainingRepo(descriptor).stream()
                .filter(repo -> RepoType.Helm.equals(repo.getType()))
                .forEach(this::evictVirtualCache);
    }

    public boolean isDefault() {
        return false;
    }

    /**
     * Removes the whole .index folder, so every per-URL and per-permission index of this virtual
     * repository is dropped at once. The undeploy is skipped when the folder holds no files, and a
     * failure is only logged.
     */
    private void evictVirtualCache(VirtualRepoDescriptor descriptor) {
        RepoPath path = getRepoMetadataRoot(descriptor.getKey());
        if (cacheNotClean(path)) {
            BasicStatusHolder status = repoService.undeploy(path, false);
            if (status.isError()) {
                log.error("Error evicting cache on {}: {} - {}", path.getRepoKey(), status.getStatusCode(), status.getStatusMsg());
            }
        }
    }

    private HelmDependencyMetadataInfo mapHelmDependency(HelmDependencyMetadata dependency) {
        return new HelmDependencyMetadataInfo(dependency.name, dependency.version, dependency.repository);
    }

    /**
     * For example, if the request URL hashes to 12345 and no member repository is readable, the
     * path is .index/12345/0/index.yaml inside the virtual repository.
     */
    private RepoPath getCustomIndexPath(String repoKey, String requestUrl, Set<LocalRepo> resolvedLocalRepos,
                                        Set<RemoteRepo> resolvedRemoteRepos) {
        String requestUrlHashCode = String.valueOf(requestUrl.hashCode());
        String permissionHashCode = getPermittedReposHashCode(resolvedLocalRepos, resolvedRemoteRepos);
        String customIndexPrefix = String.join("/", ".index", requestUrlHashCode, permissionHashCode, "index.yaml");
        return RepoPathFactory.create(repoKey, customIndexPrefix);
    }

    /**
     * Sorting by key keeps the result independent of set iteration order. A single repository
     * yields its own hashCode, and two repositories with hashes a and b yield Objects.hash(a, b),
     * which is 961 + 31a + b. Empty sets yield 0.
     */
    private String getPermittedReposHashCode(Set<LocalRepo> resolvedLocalRepos, Set<RemoteRepo> resolvedRemoteRepos) {
        return String.valueOf(Stream.concat(resolvedLocalRepos.stream(), resolvedRemoteRepos.stream())
                .sorted(Comparator.comparing(Repo::getKey))
                .map(Object::hashCode)
                .reduce((previous, current) -> Objects.hash(previous, current))
                .orElse(0));
    }

    /**
     * Read access is checked on the index.yaml path of the member repository, not on the
     * repository as a whole.
     */
    private boolean canReadIndex(RealRepo repo) {
        return authService.canRead(RepoPathFactory.create(repo.getKey(), "index.yaml"));
    }

    private RepoPath getRepoMetadataRoot(String repoKey) {
        return RepoPathFactory.create(repoKey, ".index");
    }

    private boolean cacheNotClean(RepoPath path) {
        return fileService.getFilesCount(path) > 0;
    }
}
