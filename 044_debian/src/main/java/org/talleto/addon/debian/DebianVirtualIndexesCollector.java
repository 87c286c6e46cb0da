package org.talleto.addon.debian;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.addon.debian.repo.DebianAdapter;
import org.talleto.addon.debian.repo.DebianWorkContext;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.resource.ResourceStreamHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects what the merged index of one distribution of a Debian virtual repository is made of: the Packages indexes
 * of its local members and of its remote members' caches (fetched from the remotes where missing), by component
 * and architecture folder, with the checksums they had; and which of the virtual's own indexes are still current.
 * The merged indexes are built under the work context's temp folder of the distribution
 * (dists/&lt;distribution&gt;/&lt;temp prefix&gt;/&lt;distribution&gt;).
 */
class DebianVirtualIndexesCollector {
    private static final Logger log = LoggerFactory.getLogger(DebianVirtualIndexesCollector.class);
    private static final String DISTS = "dists";

    private final VirtualRepo virtualRepo;
    private final String distribution;
    private final String component;
    private final InternalRepositoryService repoService;
    private final DebianVirtualHelper debianVirtualHelper;
    private final DebianAdapter repo;
    /**
     * repo key => the Packages indexes read from the repository (component, SHA-1, architecture folder)
     */
    private final Map<String, List<DebianPackageFileMetadata>> packagesFileChecksums = new HashMap<>();
    /**
     * repo key => the SHA-1 of its Release of the distribution
     */
    private final Map<String, String> releaseFileChecksums = new HashMap<>();
    /**
     * component => architecture folders ("binary-amd64") whose merged Packages index is calculated
     */
    private final Map<String, Set<String>> packagesToRecalculate = new LinkedHashMap<>();
    private final List<String> compFoldersToDelete = new ArrayList<>();
    /**
     * cache repo key => the Packages indexes its remote's Release lists (component/binary-arch/Packages...)
     */
    private final Map<String, Set<String>> remoteIndexes = new HashMap<>();

    DebianVirtualIndexesCollector(VirtualRepo virtualRepo, String distribution, String component,
            InternalRepositoryService repoService, DebianVirtualHelper debianVirtualHelper) {
        this.virtualRepo = virtualRepo;
        this.distribution = distribution;
        this.component = component;
        this.repoService = repoService;
        this.debianVirtualHelper = debianVirtualHelper;
        DebianWorkContext context = new DebianWorkContext(virtualRepo.getKey(),
                debianVirtualHelper.getDebianPackagesFileFormats(virtualRepo.getKey()));
        context.setVirtualRepoContext(true);
        this.repo = new DebianAdapter(context);
    }

    VirtualRepo getVirtualRepo() {
        return virtualRepo;
    }

    String getDistribution() {
        return distribution;
    }

    String getComponent() {
        return component;
    }

    DebianAdapter getRepo() {
        return repo;
    }

    Map<String, List<DebianPackageFileMetadata>> getPackagesFileChecksums() {
        return packagesFileChecksums;
    }

    Map<String, String> getReleaseFileChecksums() {
        return releaseFileChecksums;
    }

    List<String> getCompFoldersToDelete() {
        return compFoldersToDelete;
    }

    /**
     * Whether a Packages index of the virtual no longer matches its members' (checksums kept on it), or a member
     * has a component and architecture that the virtual has no index of.
     */
    boolean isNeedToRecalculatePackagesFile() {
        Set<String> virtualIndexes = new TreeSet<>();
        for (RepoPath packagesPath : debianVirtualHelper.extractExistingPackagesInPath(virtualRepo, distribution)) {
            String comp = DebianUtils.getComponentFromPackagesRepoPath(packagesPath);
            String arch = DebianUtils.getArchFromPackagesFileRepoPath(packagesPath);
            virtualIndexes.add(comp + "/" + arch);
            Properties props = debianVirtualHelper.getPropertiesAndValidateNotEmpty(packagesPath);
            PackagesFilesMismatchesInfo mismatches = debianVirtualHelper.createPackagesFilesMismatchInfo(packagesPath,
                    props, distribution, virtualRepo, comp, arch);
            if (mismatches.isPackagesFileMismatch() || !mismatches.getArchsToRecalculate().isEmpty()) {
                return true;
            }
        }
        for (Map.Entry<String, Set<String>> member : membersIndexes().entrySet()) {
            for (String arch : member.getValue()) {
                if (!virtualIndexes.contains(member.getKey() + "/" + arch)) {
                    log.debug("{} has no Packages index of {}/{} of {} yet", virtualRepo.getKey(), member.getKey(),
                            arch, distribution);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The components and architectures of the members (only the work item's component, when it names one), and the
     * virtual's component folders that no member has any longer.
     */
    void collectPackagesFilesToRecalculate(DebianVirtualMetadataWorkItem workItem) {
        Map<String, Set<String>> members = membersIndexes();
        members.forEach((comp, archs) -> {
            if (StringUtils.isEmpty(workItem.getComponent()) || workItem.getComponent().equals(comp)) {
                packagesToRecalculate.put(comp, archs);
            }
        });
        for (ItemInfo item : repoService.getChildren(distributionPath())) {
            if (item.isFolder() && !item.getName().contains("_temp-") && !"by-hash".equals(item.getName())
                    && !members.containsKey(item.getName())) {
                compFoldersToDelete.add(item.getName());
            }
        }
        log.debug("Recalculating {} of {}; components to delete: {}", packagesToRecalculate, virtualRepo.getKey(),
                compFoldersToDelete);
    }

    /**
     * component => architecture folder => the Packages indexes of the members, each ending in a blank line
     */
    Map<String, Map<String, List<String>>> collectPackagesFilesFromAggregatedRepos() {
        Map<String, Map<String, List<String>>> contents = new LinkedHashMap<>();
        for (LocalRepo member : virtualRepo.getResolvedLocalAndCachedRepos()) {
            if (!member.isCache()) {
                FileInfo release = repoService.getFileInfo(releasePath(member.getKey()));
                if (release != null) {
                    releaseFileChecksums.put(member.getKey(), release.getSha1());
                }
            }
            packagesToRecalculate.forEach((comp, archs) -> archs.forEach(arch -> {
                String content = readPackages(member, comp, arch);
                if (content != null) {
                    contents.computeIfAbsent(comp, c -> new LinkedHashMap<>())
                            .computeIfAbsent(arch, a -> new ArrayList<>()).add(content);
                }
            }));
        }
        return contents;
    }

    /**
     * The Packages index of the component and architecture folder, as the virtual builds it (with the extension,
     * e.g. ".gz", or none).
     */
    RepoPath buildPackagesFileTempRepoPath(String comp, String arch, String extension) {
        DebianWorkContext context = (DebianWorkContext) repo.getWorkContext();
        return RepoPathFactory.create(virtualRepo.getKey(), Joiner.on("/").join(DISTS, distribution,
                context.getTempPathPrefix(), distribution, comp, arch,
                "Packages" + (extension == null ? "" : extension)));
    }

    /**
     * Copies the virtual's current Packages indexes that are not calculated again into the temp folder, so that the
     * Release lists them too.
     */
    void copyMissingPackagesFromVirtualCacheToVirtualCacheTempFolder() {
        for (ItemInfo item : repoService.getChildrenDeeply(distributionPath())) {
            RepoPath path = item.getRepoPath();
            if (item.isFolder() || !item.getName().startsWith("Packages") || path.getPath().contains("_temp-")
                    || path.getPath().contains("/by-hash/")) {
                continue;
            }
            String comp = DebianUtils.getComponentFromPackagesRepoPath(path);
            String arch = DebianUtils.getArchFromPackagesFileRepoPath(path);
            if (compFoldersToDelete.contains(comp) || packagesToRecalculate.getOrDefault(comp, new TreeSet<>())
                    .contains(arch)) {
                continue;
            }
            String extension = item.getName().substring("Packages".length());
            RepoPath target = buildPackagesFileTempRepoPath(comp, arch, extension.isEmpty() ? null : extension);
            if (repo.copy(path.getPath(), target.getPath())) {
                getDebianService().copyPropertiesToVirtualCacheFile(virtualRepo, path, target);
            }
        }
    }

    /**
     * component => architecture folders of the members' Packages indexes of the distribution (a remote's as its
     * Release lists them).
     */
    private Map<String, Set<String>> membersIndexes() {
        Map<String, Set<String>> indexes = new LinkedHashMap<>();
        for (LocalRepo local : virtualRepo.getResolvedLocalRepos()) {
            for (ItemInfo item : repoService.getChildrenDeeply(RepoPathFactory.create(local.getKey(),
                    DISTS + "/" + distribution))) {
                if (!item.isFolder() && item.getName().startsWith("Packages")
                        && !item.getRepoPath().getPath().contains("/by-hash/")) {
                    indexes.computeIfAbsent(DebianUtils.getComponentFromPackagesRepoPath(item.getRepoPath()),
                            c -> new TreeSet<>()).add(DebianUtils.getArchFromPackagesFileRepoPath(item.getRepoPath()));
                }
            }
        }
        for (RemoteRepo remote : virtualRepo.getResolvedRemoteRepos()) {
            Set<String> listed = remoteReleaseIndexes(remote);
            if (remote.getLocalCacheRepo() != null) {
                remoteIndexes.put(remote.getLocalCacheRepo().getKey(), listed);
            }
            for (String index : listed) {
                String[] elements = index.split("/");
                if (elements.length == 3 && elements[1].startsWith("binary-")) {
                    indexes.computeIfAbsent(elements[0], c -> new TreeSet<>()).add(elements[1]);
                }
            }
        }
        return indexes;
    }

    /**
     * The Packages indexes the remote's Release of the distribution lists (component/binary-arch/Packages...),
     * the Release fetched into its cache when missing there.
     */
    private Set<String> remoteReleaseIndexes(RemoteRepo remote) {
        Set<String> indexes = new TreeSet<>();
        RepoResource release = remote.getInfo(DebianUtils.getDownloadRequestContext(
                RepoPathFactory.create(remote.getKey(), DISTS + "/" + distribution + "/Release")));
        if (!release.isFound() || remote.getLocalCacheRepo() == null) {
            return indexes;
        }
        try (InputStream in = read(remote.getLocalCacheRepo(), DISTS + "/" + distribution + "/Release")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] tokens = line.trim().split(" +");
                if (line.startsWith(" ") && tokens.length == 3 && tokens[2].contains("/Packages")) {
                    indexes.add(tokens[2]);
                }
            }
        } catch (IOException e) {
            log.warn("Could not read the Release of {} in {}: {}", distribution, remote.getKey(), e.getMessage());
        }
        return indexes;
    }

    /**
     * The member's Packages index of the component and architecture folder (of a cache: Packages.gz, fetched from
     * its remote when missing there and listed by the remote's Release), ending in a blank line; its SHA-1 is kept. Null when it has none.
     */
    private String readPackages(LocalRepo member, String comp, String arch) {
        RepoPath plain = DebianUtils.buildPackagesFileRepoPath(member.getKey(), distribution, comp, arch, null);
        RepoPath gz = DebianUtils.buildPackagesFileRepoPath(member.getKey(), distribution, comp, arch, ".gz");
        RepoPath path = member.isCache() ? gz : plain;
        if (member.isCache() && !member.itemExists(gz.getPath()) && remoteIndexes.getOrDefault(member.getKey(),
                new TreeSet<>()).contains(comp + "/" + arch + "/Packages.gz")) {
            fetch(member, gz);
        }
        if (!member.itemExists(path.getPath())) {
            path = member.itemExists(gz.getPath()) ? gz : null;
        }
        if (path == null) {
            return null;
        }
        FileInfo info = repoService.getFileInfo(path);
        try (InputStream stored = read(member, path.getPath());
             InputStream in = path.getName().endsWith(".gz") ? new GZIPInputStream(stored) : stored) {
            String content = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
            packagesFileChecksums.computeIfAbsent(member.getKey(), k -> new ArrayList<>())
                    .add(new DebianPackageFileMetadata(comp, info.getSha1(), arch));
            return content.isEmpty() ? "" : content + "\n\n";
        } catch (IOException e) {
            log.warn("Could not read {}: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the path of the cache from its remote (into the cache).
     */
    private void fetch(LocalRepo cache, RepoPath cachePath) {
        for (RemoteRepo remote : virtualRepo.getResolvedRemoteRepos()) {
            if (remote.getLocalCacheRepo() != null && remote.getLocalCacheRepo().getKey().equals(cache.getKey())) {
                remote.getInfo(DebianUtils.getDownloadRequestContext(
                        RepoPathFactory.create(remote.getKey(), cachePath.getPath())));
            }
        }
    }

    private InputStream read(LocalRepo repository, String path) throws IOException {
        ResourceStreamHandle handle = repository.getResourceStreamHandle(path);
        return handle.getInputStream();
    }

    private RepoPath releasePath(String repoKey) {
        return RepoPathFactory.create(repoKey, Joiner.on("/").join(DISTS, distribution, "Release"));
    }

    private RepoPath distributionPath() {
        return RepoPathFactory.create(virtualRepo.getKey(), DISTS + "/" + distribution);
    }

    private InternalDebianService getDebianService() {
        return org.talleto.api.context.ContextHelper.get().beanForType(InternalDebianService.class);
    }
}
