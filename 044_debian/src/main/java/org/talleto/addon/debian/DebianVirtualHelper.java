/*
 * Decides whether a Debian virtual repository's merged indexes must be rebuilt, and writes the
 * rebuilt ones. It compares SHA-1 checksums stored as properties on virtual Packages and Release
 * files with the current index files of the aggregated local and cache repositories. Merged
 * Packages content is built per component and architecture, saved as a plain file plus one file
 * per configured archive format under a temp path, and tagged with per-repository checksums for
 * the next comparison. Repository lookups, listings and saves go through the injected repository
 * service, and property writes and async recalculation go through the Debian service, which is
 * fetched from the application context on each use.
 */
package org.talleto.addon.debian;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.VfsItemFactory;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.debian.DebianArchiveFormat;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed singleton; it keeps only the two injected services, so callers pass all
 * per-calculation state in.
 */
@Component
public class DebianVirtualHelper {
    private static final Logger log = LoggerFactory.getLogger(DebianVirtualHelper.class);

    private InternalRepositoryService repoService;
    private PropertiesService propertiesService;

    /**
     * Constructor injection; both services are required for every other method except the pure
     * merge.
     */
    @Autowired
    public DebianVirtualHelper(
            InternalRepositoryService repoService,
            PropertiesService propertiesService) {
        this.repoService = repoService;
        this.propertiesService = propertiesService;
    }

    /**
     * Both lookups use the same key, and the local repository wins when it resolves. A key that
     * names neither kind yields a new, empty, mutable list rather than null.
     */
    List<String> getDebianPackagesFileFormats(String repoKey) {
        LocalRepo localRepo = repoService.localRepositoryByKey(repoKey);
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (localRepo != null) {
            return localRepo.getDescriptor().getOptionalIndexCompressionFormats();

        }
        if (virtualRepo != null) {
            return virtualRepo.getDescriptor().getDebianOptionalIndexCompressionFormats();
        }
        return new ArrayList<>();
    }

    /**
     * Get and validate {@link Properties} that is attached to a certain {@link RepoPath} - Used for PATH PROPS and
     * not REPO CACHE PROPS
     */
    @Nonnull
    Properties getPropertiesAndValidateNotEmpty(RepoPath packagesFilePath) {
        // An empty result is returned as is and only logged, so callers see an empty property set
        // and, with no stored checksums, every aggregated index compares as changed.
        Properties props = propertiesService.getProperties(packagesFilePath);
        if (props.isEmpty()) {
            log.debug("No properties found on path {} to compare with aggregated resources- " +
                    "forcing calculation on all aggregated repositories", packagesFilePath);
        }
        return props;
    }

    /**
     * Compares the checksums stored on the virtual Packages file with the current Packages files of the aggregated
     * local and cached repositories
     */
    PackagesFilesMismatchesInfo createPackagesFilesMismatchInfo(
            RepoPath virtualRepoPackagesFilePath,
            Properties virtualCachePackagesFileProps,
            String distribution,
            VirtualRepo virtualRepo,
            String component,
            String arch){

        // The property keys are repository keys and their values are the SHA-1s written by
        // writeSha1PropsOnVirtualPackagesFile. They are copied into a list so membership checks
        // are possible inside the loops below.
        ArrayList<String> repoKeyFromProperties = new ArrayList<>(virtualCachePackagesFileProps.keySet());
        Set<RepoPath> checksumPassedPackagesFiles = new HashSet<>();
        Set<String> compsToRecalculate = new HashSet<>();
        Set<String> archsToRecalculate = new HashSet<>();
        boolean isPackagesFileMismatch = false;
        // Only local and cache repositories are compared, because those are the ones whose index
        // files are stored and carry a SHA-1.
        Set<LocalRepo> resolvedLocalAndCachedRepos = virtualRepo.getResolvedLocalAndCachedRepos();
        List<String> localAndCacheRepoKeys = resolvedLocalAndCachedRepos.stream()
                .map(VfsItemFactory::getKey)
                .collect(Collectors.toList());

        //If virtual properties contain a repository that is no longer aggregated, add arch,comp to recalculation
        repoKeyFromProperties.forEach(repoKey -> {
            if(!localAndCacheRepoKeys.contains(repoKey)){
                archsToRecalculate.add(arch);
                compsToRecalculate.add(component);
            }
        });

        //Compare only local or cached repositories, skip remote
        for(LocalRepo localOrRemoteCacheRepo:resolvedLocalAndCachedRepos){

            // Cache repositories are checked at their .gz Packages path, and local repositories at
            // the same relative path as the virtual Packages file.
            RepoPath packagesOrPackagesGZFilePath = buildPackagesOrPackagesGZRepoPath(virtualRepoPackagesFilePath,
                    component, arch, distribution, localOrRemoteCacheRepo);

            //Skip non found Packages.gz/Packages index
            if(!localOrRemoteCacheRepo.itemExists(packagesOrPackagesGZFilePath.getPath())) {
                log.debug("Packages file not found in {}, skipping repo {}",
                        packagesOrPackagesGZFilePath.getPath(), packagesOrPackagesGZFilePath.getRepoKey());
                if(!repoKeyFromProperties.contains(localOrRemoteCacheRepo.getKey())){
                    continue;
                }
            }
            String currentPackagesFileSha1 =
                    extractSha1FromLocalOrCachedRepoPath(localOrRemoteCacheRepo, packagesOrPackagesGZFilePath);
            String cachedChecksum =
                    virtualCachePackagesFileProps.getFirst(localOrRemoteCacheRepo.getKey());

            // On a match the virtual file path is added, not the per-repository path, so this set
            // holds at most that single path however many repositories pass.
            if (isChecksumMatch(packagesOrPackagesGZFilePath, cachedChecksum, currentPackagesFileSha1)) {
                checksumPassedPackagesFiles.add(virtualRepoPackagesFilePath);
            } else {
                log.debug("Changes in checksums of aggregated resources and the cached " +
                        "Packages file in repo {} were detected - triggering Debian virtual metadata calculation on path {}", virtualRepo.getKey(), packagesOrPackagesGZFilePath);
                log.debug("Packages file path:{}, Cached checksum:{}, Current checksum:{}",
                        packagesOrPackagesGZFilePath, cachedChecksum, currentPackagesFileSha1);
                // Every repository that fails the check re-adds the same arch and component. The
                // sets keep them unique, and the flag records that at least one real checksum
                // differed.
                archsToRecalculate.add(arch);
                compsToRecalculate.add(component);
                isPackagesFileMismatch = true;
            }
        }
        return new PackagesFilesMismatchesInfo(checksumPassedPackagesFiles, archsToRecalculate,
                compsToRecalculate, isPackagesFileMismatch);
    }

    /**
     * Cache repositories get a path rebuilt from distribution, component and arch with a .gz
     * extension. For local repositories the key is swapped while the virtual file's path is kept,
     * for example dists/d/main/binary-x/Packages.
     */
    private RepoPath buildPackagesOrPackagesGZRepoPath(RepoPath virtualRepoPackagesFilePath,
            String component, String arch, String distribution, LocalRepo localOrRemoteCacheRepo) {
        if(localOrRemoteCacheRepo.isCache()){
            return DebianUtils.buildPackagesFileRepoPath(localOrRemoteCacheRepo.getKey(), distribution,
                    component, arch, ".gz");
        }
        return new RepoPathImpl(localOrRemoteCacheRepo.getKey(),
                virtualRepoPackagesFilePath.getPath());
    }

    /**
     * Try to fetch and extract sha1 from remote cache repositories
     */
    private Map<String, String> extractVirtualReleaseFilePropsFromRemoteRepos(VirtualRepo virtualRepo,
            String distribution) {
        Map<String, String> virtualReleaseFileProps = new HashMap<>();

        List<RealRepo> aggregatedRepos = getAggregatedReposFromVirtualRepo(virtualRepo);
        for (RealRepo repo : aggregatedRepos) {

            RepoPath realRepoReleaseFilePath = new RepoPathImpl(repo.getKey(),
                    Joiner.on("/").join("dists", distribution, "Release"));

            // Local repositories are skipped here because their Release SHA-1s reach the caller's
            // map by another route. Only remote ones need their Release file pulled into the cache
            // first.
            if(repo.isLocal()) {
                continue;
            }
            virtualReleaseFileProps.putAll(extractPropsFromRemoteReleaseFile((RemoteRepo) repo, realRepoReleaseFilePath));
        }
        return virtualReleaseFileProps;
    }

    /**
     * A null or empty component means every Packages file in the distribution is refreshed.
     * Otherwise only the arch folders under that one component are refreshed.
     */
    void unexpirePackagesFiles(VirtualRepo virtualRepo, String distribution, String component) {
        //Unexpire All Packages Entries
        if (StringUtils.isEmpty(component)) {
            unexpireAllPackagesFilesInDistribution(virtualRepo, distribution);
        } else { //Unexpire All Packages Entries For Component(s)
            unexpireAllPackagesFilesInComponent(virtualRepo, distribution, component);
        }
    }

    /**
     * The Release file is touched only if it already exists in the virtual repository, so a
     * distribution without a Release file is left alone and nothing is logged.
     */
    void unexpireReleaseFile(VirtualRepo virtualRepo, String distribution) {
        //Unexpire Virtual Release File
        RepoPath releaseRepoPath = RepoPathFactory.create(virtualRepo.getKey(),
                Joiner.on("/").join("dists", distribution, "Release"));
        if (repoService.virtualItemExists(releaseRepoPath)) {
            unexpireVfsFile(virtualRepo, releaseRepoPath);
        }
    }

    /**
     * When the key names a virtual repository, it is the first element, followed by every virtual
     * repository that contains it up to the given depth. Otherwise the key is treated as a local
     * repository and only its containing virtual repositories are returned.
     */
    List<VirtualRepo> getAssociatedVirtualRepos(String repoKey, int depth) {
        List<VirtualRepo> associatedVirtualRepos = new ArrayList<>();
        List<VirtualRepoDescriptor> associatedVirtualRepoDescriptors;
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            associatedVirtualRepos.add(virtualRepo);
            associatedVirtualRepoDescriptors =
                    repoService.getVirtualReposContainingRepo(repoService.virtualRepoDescriptorByKey(repoKey), depth);
        } else {
            associatedVirtualRepoDescriptors =
                    repoService.getVirtualReposContainingRepo(repoService.localRepoDescriptorByKey(repoKey), depth);
        }
        // Each containing descriptor is resolved back to a live virtual repository by key before
        // it is added.
        associatedVirtualRepoDescriptors.stream()
                .map(virtualRepoDescriptor -> repoService.virtualRepositoryByKey(virtualRepoDescriptor.getKey()))
                .forEach(associatedVirtualRepos::add);
        return associatedVirtualRepos;
    }

    /**
     * Returns true at the first aggregated repository whose Release SHA-1 differs from the stored
     * one, and false if none differ. Unlike the Packages comparison, a repository without a
     * Release file is always skipped, even if it has a stored checksum.
     */
    boolean isReleaseFileSha1Mismatch(VirtualRepo virtualRepo, String distribution,
            Properties virtualCacheReleaseFileProps) {
        Set<LocalRepo> resolvedLocalAndCachedRepos = virtualRepo.getResolvedLocalAndCachedRepos();
        for (LocalRepo repo : resolvedLocalAndCachedRepos) {

            RepoPath realRepoReleaseFilePath = new RepoPathImpl(repo.getKey(),
                    Joiner.on("/").join("dists", distribution, "Release"));

            //Skip non found Release file
            if (!repo.itemExists(realRepoReleaseFilePath.getPath())) {
                log.debug("Release file not found in {}, skipping repo {}", realRepoReleaseFilePath, repo.getKey());
                continue;
            }
            // A missing property gives a blank cached value, so a Release file that was not there
            // before counts as a mismatch as long as it now has a SHA-1.
            String cachedChecksum =
                    virtualCacheReleaseFileProps.getFirst(repo.getKey());
            String currentReleaseFileSha1 =
                    extractSha1FromLocalOrCachedRepoPath(repo, realRepoReleaseFilePath);

            if (!isChecksumMatch(realRepoReleaseFilePath, cachedChecksum, currentReleaseFileSha1)) {
                log.debug("Changes in checksums of aggregated resources and the cached " +
                        "Release file in repo {} were detected - triggering Debian virtual metadata calculation on path {}", virtualRepo.getKey(), realRepoReleaseFilePath);
                log.debug("Release file path:{}, Cached checksum:{}, Current checksum:{}",
                        realRepoReleaseFilePath, cachedChecksum, currentReleaseFileSha1);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the whole distribution tree but keeps only files named exactly Packages, so compressed
     * variants such as Packages.gz are ignored.
     */
    Set<RepoPath> extractExistingPackagesInPath(VirtualRepo virtualRepo, String distribution) {
        RepoPath distributionRepoPath = RepoPathFactory.create(virtualRepo.getKey(),
                Joiner.on("/").join("dists", distribution));
        List<ItemInfo> allItemsInDistributionPath = repoService.getChildrenDeeply(distributionRepoPath);
        Set<RepoPath> packagesFile = new HashSet<>();
        for (ItemInfo itemInfo : allItemsInDistributionPath) {
            if (!itemInfo.isFolder()) {
                if (itemInfo.getName().equals("Packages")) {
                    // Files whose component segment contains the temp marker belong to an
                    // in-progress calculation and are excluded, so they are never unexpired as
                    // live indexes.
                    if (DebianUtils.getComponentFromPackagesRepoPath(itemInfo.getRepoPath()).contains("_temp-")) {
                        continue;
                    }
                    packagesFile.add(itemInfo.getRepoPath());
                }
            }
        }
        return packagesFile;
    }

    /**
     * For each component and arch, the plain merged file is saved to its temp path (null
     * extension), checksum properties are written on that plain file only, and then one compressed
     * copy is saved per configured archive format.
     */
    void persistMergedPackageFiles(DebianVirtualIndexesCollector debianVirtualIndexesCollector,
            Map<String, Map<String, String>> compToArchToMergedPackageFile) {

        VirtualRepo virtualRepo = debianVirtualIndexesCollector.getVirtualRepo();
        Map<String, List<DebianPackageFileMetadata>> packagesFileChecksums =
                debianVirtualIndexesCollector.getPackagesFileChecksums();

        Set<String> components = compToArchToMergedPackageFile.keySet();
        components.forEach(comp -> {
            Map<String, String> archToMergedPackageFile = compToArchToMergedPackageFile.get(comp);
            archToMergedPackageFile.forEach((arch, mergedPackagesFileContentPlainText) -> {
                RepoPath packagesTempRepoPath = debianVirtualIndexesCollector.buildPackagesFileTempRepoPath(comp, arch,
                        null);
                // A failed save is only logged inside savePackagesFile, so property writing and
                // the archive-format copies still run for this arch.
                savePackagesFile(packagesTempRepoPath, new StringInputStream(mergedPackagesFileContentPlainText));
                writeSha1PropsOnVirtualPackagesFile(virtualRepo, packagesTempRepoPath, packagesFileChecksums, arch,
                        comp);
                savePackagesFileAccordingArchiveFormats(debianVirtualIndexesCollector,
                        mergedPackagesFileContentPlainText, comp, arch);
            });
        });
    }

    /**
     * Joins String representation of Packages files under same arch and component from different aggregated repos as-is
     * into single String
     *
     * @return compToArchToMergedPackageFile - component => architecture => Virtual merged packages file content
     */
    Map<String, Map<String, String>> mergePackagesFilesByArch(
            Map<String, Map<String, List<String>>> componentsToArchsToPackagesFileContent) {

        // Concatenation uses an empty separator in list order. For example, ["A\n\n", "B\n\n"]
        // becomes "A\n\nB\n\n", so each input must already end with its own stanza separator.
        Map<String, Map<String, String>> compToArchToMergedPackageFile = new HashMap<>();

        Set<String> components = componentsToArchsToPackagesFileContent.keySet();
        components.forEach(comp -> {
            Map<String, List<String>> archsToPackagesFiles = componentsToArchsToPackagesFileContent.get(comp);
            archsToPackagesFiles.forEach((arch, packagesFilesList) -> {
                // The inner map is created only when a component has at least one arch, so a
                // component mapped to an empty arch map never appears in the result.
                compToArchToMergedPackageFile.putIfAbsent(comp, new HashMap<>());
                Map<String, String> archToPackagesFileContent = compToArchToMergedPackageFile.get(comp);
                archToPackagesFileContent.put(arch, String.join("", packagesFilesList));
            });
        });
        return compToArchToMergedPackageFile;
    }

    /**
     * This adds the remote cache SHA-1s into the caller's map, so the caller sees the combined map
     * afterwards. The target is dists/<dist>/<tempPrefix>/<dist>/Release, the temp copy and not
     * the live Release file.
     */
    void extractAndWriteSha1PropsOnReleaseFile(VirtualRepo virtualRepo,
            String distribution,
            DebianRepoWorkContext workContext,
            Map<String, String> releaseFileChecksums) {
        releaseFileChecksums.putAll(extractVirtualReleaseFilePropsFromRemoteRepos(virtualRepo, distribution));

        RepoPath virtualCacheReleaseFile = RepoPathFactory.create(virtualRepo.getKey(),
                Joiner.on("/").join("dists", distribution,
                        workContext.getTempPathPrefix(), distribution, "Release"));

        // With no checksums collected, nothing is written and only a warning is logged. The temp
        // Release file then carries no properties, and the next mismatch check compares against
        // blank values.
        if (!releaseFileChecksums.isEmpty()) {
            writeSha1PropsOnVirtualReleaseFile(virtualRepo, virtualCacheReleaseFile, releaseFileChecksums);
        } else {
            log.warn("No props collected on Release file: {}", virtualCacheReleaseFile);
        }
    }

    /**
     * Fills the two caller-supplied sets from the Packages files found under the temp distribution
     * tree. Nothing is returned, and values already in the sets are kept.
     */
    void extractExistingArchsAndCompsInTempPath(VirtualRepo virtualRepo,
            DebianVirtualIndexesCollector debianVirtualIndexesCollector, Set<String> compsInTempPath,
            Set<String> archsInTempPath) {
        String distribution = debianVirtualIndexesCollector.getDistribution();
        DebianRepoWorkContext workContext = debianVirtualIndexesCollector.getRepo().getWorkContext();

        RepoPath distributionRepoPath = RepoPathFactory.create(virtualRepo.getKey(),
                Joiner.on("/").join("dists", distribution, workContext.getTempPathPrefix(), distribution));

        List<ItemInfo> items = repoService.getChildrenDeeply(distributionRepoPath);
        for (ItemInfo itemInfo : items) {
            if (!itemInfo.isFolder()) {
                if (itemInfo.getName().equals("Packages")) {
                    // Archive variants are ignored because only exact Packages names match. A path
                    // whose arch or component cannot be parsed is logged and skipped without
                    // stopping the scan.
                    try {
                        archsInTempPath.add(DebianUtils.getArchFromPackagesFileRepoPath(itemInfo.getRepoPath()));
                        compsInTempPath.add(DebianUtils.getComponentFromPackagesRepoPath(itemInfo.getRepoPath()));
                    } catch (InvalidPathException e) {
                        log.error("Couldn't extract architecture/component from path, skipping {} from calculations",
                                itemInfo.getRepoPath());
                    }
                }
            }
        }
    }

    /**
     * Distributions are the immediate folder names under dists in each aggregated local or cache
     * repository, merged into one set. An unknown virtual key gives an empty set.
     */
    Set<String> extractDistFromLocalAndCachedRepos(String virtualRepoKey) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        Set<String> aggregatedDists = new HashSet<>();
        if (virtualRepo != null) {
            Set<LocalRepo> resolvedLocalAndCachedRepos = virtualRepo.getResolvedLocalAndCachedRepos();
            for (LocalRepo localOrCacheRepo : resolvedLocalAndCachedRepos) {
                List<ItemInfo> allItemsInDistributions =
                        repoService.getChildren(RepoPathFactory.create(localOrCacheRepo.getKey(), "dists"));
                allItemsInDistributions.stream().filter(ItemInfo::isFolder).forEach(itemInfo ->
                        aggregatedDists.add(itemInfo.getName())
                );
            }
        }
        return aggregatedDists;
    }

    /**
     * Make sure all Packages.* files existing under a specified component get recalculated according to persistence
     * period of the calculation
     *
     */
    private void unexpireAllPackagesFilesInComponent(VirtualRepo virtualRepo, String distribution, String component) {
        RepoPath componentRepoPath = RepoPathFactory.create(virtualRepo.getKey(),
                Joiner.on("/").join("dists", distribution, component));
        if (repoService.virtualItemExists(componentRepoPath)) {
            if (log.isDebugEnabled()) {
                log.debug("Unexpiring all Packages files under path {}", componentRepoPath.toPath());
            }
            List<ItemInfo> archsRepoPaths = repoService.getChildren(componentRepoPath);
            archsRepoPaths.stream()
                    .map(ItemInfo::getName)
                    .forEach(arch -> {
                        RepoPath packagesRepoPath =
                                DebianUtils.buildPackagesFileRepoPath(virtualRepo.getKey(), distribution, component, arch,
                                        null);
                        unexpireVfsFile(virtualRepo, packagesRepoPath);
                    });
        }
    }

    /**
     * Setting the update time to now stops the file from being considered expired, which defers
     * its recalculation by a full persistence period. A path that resolves to no mutable file is
     * only logged.
     */
    private void unexpireVfsFile(VirtualRepo virtualRepo, RepoPath packagesRepoPath) {
        MutableVfsFile packagesMutableFile = virtualRepo.getMutableFile(packagesRepoPath);
        if (packagesMutableFile != null) {
            //Mark the file as just updated so it is no longer considered expired
            packagesMutableFile.setUpdated(System.currentTimeMillis());
            log.debug("Unexpired file under path:{}", packagesMutableFile.getRepoPath());
        } else {
            log.warn("Couldn't unexpiring file under path:{}", packagesRepoPath);
        }
    }

    /**
     * Make sure all Packages.* files existing under a specified distribution get recalculated according to persistence
     * period of the calculation
     */
    private void unexpireAllPackagesFilesInDistribution(VirtualRepo virtualRepo, String distribution) {
        if (log.isDebugEnabled()) {
            log.debug("Unexpiring all Packages files under path {}", RepoPathFactory.create(virtualRepo.getKey(),
                    Joiner.on("/").join("dists", distribution)));
        }

        Set<RepoPath> existingPackagesInPath = extractExistingPackagesInPath(virtualRepo, distribution);
        for (RepoPath packagesRepoPath : existingPackagesInPath) {
            unexpireVfsFile(virtualRepo, packagesRepoPath);
        }
    }

    /**
     * Write Release files as properties in the Release file virtual cache path
     * Each aggregated releases files are represented by their Sha1
     */
    private void writeSha1PropsOnVirtualReleaseFile(VirtualRepo virtualRepo, RepoPath virtualCacheReleaseRepoPath,
            Map<String, String> releaseFilesChecksums) {
        Properties props = new PropertiesImpl();
        props.putAll(releaseFilesChecksums);
        if (log.isDebugEnabled()) {
            log.debug("Writing props:" + Arrays.toString(releaseFilesChecksums.entrySet().toArray()) + " on:"
                    + virtualCacheReleaseRepoPath);
        }

        getDebianService().writePropsOnVfsFile(virtualRepo, virtualCacheReleaseRepoPath, props);
    }

    /**
     * Write virtual checksum for merged Packages file
     */
    private void writeSha1PropsOnVirtualPackagesFile(VirtualRepo virtualRepo,
            RepoPath virtualPackagesRepoPath, Map<String, List<DebianPackageFileMetadata>> packagesFileChecksums,
            String arch, String comp) {
        Properties props = new PropertiesImpl();
        Map<String, String> relevantProp = new HashMap<>();
        packagesFileChecksums.forEach((repoKey, debianPackageFileMetadataList) -> {
            debianPackageFileMetadataList.forEach(debianPackageFileMetadataEntry -> {
                if (debianPackageFileMetadataEntry.getArch().equals(arch) &&
                        debianPackageFileMetadataEntry.getComp().equals(comp)) {
                    // Repositories with no matching entry get no key, so on the next comparison
                    // their cached checksum is blank and a newly appearing index there counts as
                    // changed.
                    relevantProp.put(repoKey, debianPackageFileMetadataEntry.getSha1());
                }
            });
        });

        props.putAll(relevantProp);
        if (log.isDebugEnabled()) {
            log.debug("Writing props:{} on:{}", Arrays.toString(relevantProp.entrySet().toArray()),
                    virtualPackagesRepoPath);
        }
        getDebianService().writePropsOnVfsFile(virtualRepo, virtualPackagesRepoPath, props);
    }

    /**
     * The archive formats come from the repository work context. Each format produces its own temp
     * path with "." plus its extension and its own stream from the same plain content.
     */
    private void savePackagesFileAccordingArchiveFormats(
            DebianVirtualIndexesCollector debianVirtualIndexesCollector,
            String packageFileContent, String comp, String arch) {
        DebianRepoWorkContext workContext =
                debianVirtualIndexesCollector.getRepo().getWorkContext();

        List<DebianArchiveFormat> packagesArchiveFormats = workContext.getPackagesArchiveFormats();
        packagesArchiveFormats.forEach(format -> {
            RepoPath packagesTempRepoPath = debianVirtualIndexesCollector.buildPackagesFileTempRepoPath(comp, arch,
                    "." + format.ext);
            // Try-with-resources closes each format's stream. An IOException is logged for that
            // format only, and the remaining formats are still saved.
            try (InputStream packagesInputStream = format.createPackagesIndexInputStream(packageFileContent)) {
                savePackagesFile(packagesTempRepoPath, packagesInputStream);
            } catch (IOException e) {
                log.error("Unable to save merged Packages file in path {}/{}",
                        packagesTempRepoPath.getRepoKey(), packagesTempRepoPath.getPath(), e);
            }
        });
    }

    /**
     * Every exception is caught and logged, with the stack trace at debug only, so a single failed
     * save never aborts the surrounding loops. The stream is not closed here; closing it is left
     * to the caller.
     */
    private void savePackagesFile(RepoPath packagesRepoPath, InputStream packagesInputStream) {
        try {
            log.debug("Starting to save merged Packages file in path {}/{}",
                    packagesRepoPath.getRepoKey(), packagesRepoPath.getPath());
            repoService.saveFileInternal(packagesRepoPath, packagesInputStream);
            log.debug("Saved merged Packages file in path {}/{}",
                    packagesRepoPath.getRepoKey(), packagesRepoPath.getPath());
        } catch (Exception e) {
            log.error("Unable to save merged Packages file in path {}/{}",
                    packagesRepoPath.getRepoKey(), packagesRepoPath.getPath());
            log.debug("", e);
        }
    }

    /**
     * Returns true when the Release file is already in the remote's cache or is fetched
     * successfully. It returns false when there is no cache, when the remote lacks the file, or
     * when reading fails.
     */
    private boolean forceRemoteReleaseFileInRemoteCache(RemoteRepo remoteRepo,
            RepoPath realRepoReleaseFilePath) {

        LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
        if (localCacheRepo == null) {
            log.debug("Local Cache repo not exist for repo:{}", remoteRepo.getKey());
            return false;
        }

        RepoResource releaseFileRepoResource = localCacheRepo.getInfo(
                DebianUtils.getDownloadRequestContext(realRepoReleaseFilePath));
        log.debug("Release file: {} found in cache, no need to download", realRepoReleaseFilePath.getPath());
        // On a cache miss the file is requested from the remote and its stream is read through and
        // discarded. The caller then looks the file up in the cache again to get its SHA-1.
        if (!releaseFileRepoResource.isFound()) {
            log.debug("Release file: {} not found, downloading", realRepoReleaseFilePath.getPath());
            DownloadRequestContext downloadRequestContext =
                    DebianUtils.getDownloadRequestContext(realRepoReleaseFilePath);
            RepoResource remoteReleaseFile = DebianUtils.getRemoteRepoResource(remoteRepo, realRepoReleaseFilePath);
            if (!remoteReleaseFile.isFound()) {
                log.debug("Release file not found in {}, skipping repo {}", remoteReleaseFile.getRepoPath().getPath(),
                        remoteRepo.getKey());
                return false;
            }
            try (ResourceStreamHandle resourceStreamHandle = remoteRepo.getResourceStreamHandle(downloadRequestContext,
                    remoteReleaseFile)) {
                DebianUtils.consumeInputStream(resourceStreamHandle.getInputStream());
            } catch (RepoRejectException | IOException e) {
                log.error("Error retrieving Remote Release file from:{}", realRepoReleaseFilePath);
                log.debug("", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Local repositories come first, followed by remotes.
     */
    private List<RealRepo> getAggregatedReposFromVirtualRepo(VirtualRepo virtualRepo) {
        Set<LocalRepo> localRepos = virtualRepo.getResolvedLocalRepos();
        Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
        List<RealRepo> aggregatedRepos = new ArrayList<>();
        aggregatedRepos.addAll(localRepos);
        aggregatedRepos.addAll(remoteRepos);
        return aggregatedRepos;
    }

    /**
     * Yields at most one entry, cache key to SHA-1, and only when the file was forced into the
     * cache and the second cache lookup finds it. Otherwise the map is empty.
     */
    private Map<String, String> extractPropsFromRemoteReleaseFile(RemoteRepo remoteRepo, RepoPath realRepoReleaseFilePath) {
        Map<String, String> virtualReleaseFileProps = new HashMap<>();
        if (forceRemoteReleaseFileInRemoteCache(remoteRepo, realRepoReleaseFilePath)) {
            DownloadRequestContext downloadRequestContext = DebianUtils.getDownloadRequestContext(realRepoReleaseFilePath);
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            if (localCacheRepo != null) {
                RepoResource currentReleaseFile = localCacheRepo.getInfo(downloadRequestContext);
                if (currentReleaseFile.isFound()) {
                    virtualReleaseFileProps.put(localCacheRepo.getKey(), currentReleaseFile.getInfo().getSha1());
                }
            }
        }
        return virtualReleaseFileProps;
    }

    /**
     * Looks the file up through an internal request and returns null when the resource carries no
     * item info. A null SHA-1 is then handled by isChecksumMatch.
     */
    private String extractSha1FromLocalOrCachedRepoPath(LocalRepo localOrRemoteCacheRepo,
            RepoPath fileRepoPath) {

        DownloadRequestContext requestContext = getRequestContextForIndex(fileRepoPath);
        RepoResource currentPackagesFile = localOrRemoteCacheRepo.getInfo(requestContext);
        if (currentPackagesFile.getInfo() != null) {
            return currentPackagesFile.getInfo().getSha1();
        }
        return null;
    }

    /**
     * Compare checksums of resources
     */
    private boolean isChecksumMatch(RepoPath packagesFilePath, String cachedChecksum, String realRepoPackagesChecksum) {
        if (StringUtils.isBlank(cachedChecksum) && StringUtils.isNotBlank(realRepoPackagesChecksum)) {
            log.trace("Found new Packages file at {}", packagesFilePath);
            return false;
        }
        if (StringUtils.isNotBlank(cachedChecksum) && !cachedChecksum.equals(realRepoPackagesChecksum)) {
            log.trace("Changes detected in index at {}", packagesFilePath);
            return false;
        }
        return true;
    }

    /**
     * Finds virtual repositories that directly contain the work item's repository (depth 1). It
     * drops the repository being processed and queues an async recalculation for each parent with
     * the same distribution, component and passphrase.
     */
    void validateParentVirtualRepository(DebianVirtualMetadataWorkItem workItem, VirtualRepo virtualRepo) {
        String distribution = workItem.getDistribution();
        String component = workItem.getComponent();
        String virtualRepoKey = virtualRepo.getKey();
        List<VirtualRepo> associatedVirtualRepos = getAssociatedVirtualRepos(workItem.getRepoKey(), 1);
        // Removal relies on equals, and the repository being processed is also the first element
        // when the work item key is itself virtual. Without this step a repository would re-queue
        // its own calculation.
        associatedVirtualRepos.remove(virtualRepo);
        if (!associatedVirtualRepos.isEmpty()) {
            log.info("RepoKey:{} has parent virtual repositories:{}, Invoking recalculating indexes ",
                    virtualRepoKey,
                    associatedVirtualRepos);
            for (VirtualRepo associatedVirtualRepo : associatedVirtualRepos) {
                getDebianService().calculateDebianVirtualMetadataAsync(
                        new DebianVirtualMetadataWorkItem(associatedVirtualRepo.getKey(), distribution, component,
                                workItem.getPassphrase()));
            }
        }
    }

    /**
     * Fetched from the application context on every call instead of being injected in the
     * constructor.
     */
    private InternalDebianService getDebianService() {
        return ContextHelper.get().beanForType(InternalDebianService.class);
    }

    /**
     * The internal request has redirects disabled, so the index is looked up only in the given
     * repository and path.
     */
    private static DownloadRequestContext getRequestContextForIndex(RepoPath indexPath) {
        return new DownloadRequestContext(InternalRequestFactory.createInternalRequestDisableRedirect(indexPath));
    }
}
