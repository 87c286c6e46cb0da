package org.talleto.addon.yum.virtual.index;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.talleto.addon.yum.util.YumUtils;
import org.talleto.addon.yum.virtual.index.exception.YumVirtualIndexSkipRepo;
import org.talleto.addon.yum.virtual.resolve.YumIndexPathsResolver;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector for yum indexes to merge on a virtual yum repo.
 * Checks the virtual repo for changes in any of repomd.xml under it's aggregated repos.
 * if a change occurs, populate a list of indexes from aggregated repos that will be used later to
 * merge into a single virtual index file on a virtual repo.
 * These indexes will be used by {@link YumVirtualRepoMetadataWriter} on a locked virtual repo.
 *
 */
class YumVirtualIndexesCollector {
    private static final Logger log = LoggerFactory.getLogger(YumVirtualIndexesCollector.class);

    private static final String PATH_REPOMD_XML = "/repomd.xml";
    private static final String DEBUG_MSG_NO_PATH = "Path %s does not exists in repo %s, skipping entire index under " +
            "path. %s for this repo";

    private final RepoPath repodataDir;
    private final VirtualRepo virtualRepo;
    private final List<RealRepo> aggregatedRepos;

    /**
     * These lists are filled only for repos whose indexes all resolved. Primary and other always
     * grow together, filelists can be shorter by the number of repos without filelists, and
     * modules gets an entry only where repomd.xml lists a modules index. None of the lists is ever
     * cleared, so a second collect() call appends duplicates.
     */
    List<RepoPath> primaryIndexes = Lists.newArrayList();
    List<RepoPath> filelistsIndexes = Lists.newArrayList();
    List<RepoPath> otherIndexes = Lists.newArrayList();
    List<RepoPath> modulesIndexes = Lists.newArrayList();
    /**
     * Holds an entry only for repos whose repomd.xml had a non-blank SHA-1.
     */
    Map<String, String> repomdChecksums = Maps.newHashMap();//Repo key -> Checksum

    YumVirtualIndexesCollector(RepoPath repodataDir, VirtualRepo virtualRepo, List<RealRepo> aggregatedRepos) {
        this.repodataDir = repodataDir;
        this.virtualRepo = virtualRepo;
        this.aggregatedRepos = aggregatedRepos;
    }

    /**
     * collect and verify yum indexes to merge on a virtual repo
     *
     * @return true if collection succeeded
     */
    public boolean collect() {
        // This returns false both when nothing changed and when fewer than two repos have a
        // repomd.xml.
        if (!shouldCalculateIndex()) {
            return false;
        }

        //We have at least two repomd.xml files, lets calculate
        log.info("Calculation of virtual yum metadata on path {} required, collecting all indexes under path of repos" +
                " aggregated by {}", repodataDir.getPath(), virtualRepo.getKey());
        int notIncludedFilelist = collectIndexesFromAggregatedRepos();
        return verifyCollectorResults(notIncludedFilelist);
    }

    /**
     * @param notIncludedFilelist - counter to monitor how many repos did not have filelist index
     */
    private boolean verifyCollectorResults(int notIncludedFilelist) {
        // The caller treats false as "no merge" and only refreshes the existing files.
        if (collectedIndicesMismatch(notIncludedFilelist)) {
            //Should never happen, but making sure anyhow
            log.error("Error collecting yum metadata indexes - mismatch in size of collected indexes: found {} " +
                            "primary.xml, {} filelists.xml and {} other.xml in aggregated repos.",
                    primaryIndexes.size(), filelistsIndexes.size(), otherIndexes.size());
            return false;
        }
        // At least two complete sets are needed. For example, if three repos have repomd.xml but
        // one lacks other.xml, two sets remain and the merge runs. If only one remains, there is
        // nothing to merge.
        if ((!primaryIndexes.isEmpty()) && (primaryIndexes.size() != 1)) {
            //We found more than one index - enough, let's merge.
            return true;
        } else {
            log.debug("Virtual repo {} found {} index locations under path {} in all aggregated repos, " +
                            "no need to calculate metadata.", virtualRepo.getKey(), primaryIndexes.size(),
                    repodataDir.getPath());

            return false;
        }
    }

    /**
     * The filelists count plus the repos without filelists must equal the primary count. For
     * example, 3 primary, 2 filelists and 1 without filelists gives 2 + 1 == 3, which is
     * consistent. Modules are not checked because they are optional.
     */
    private boolean collectedIndicesMismatch(int notIncludedFilelist) {
        //return true if collected indices mismatch the amount of repos to be aggregated
        return (filelistsIndexes.size() + notIncludedFilelist != primaryIndexes.size())
                || (primaryIndexes.size() != otherIndexes.size());
    }

    /**
     * Performs the crucial checks to see if a calculation should be triggered:
     * <ul>
     * <li> Check if yum virtual metadata exists in repodata location - we will want to calculate it if not there.
     * <li> Check for existence indexes under repodata of aggregated repos on VR, while counting the number of found
     * indexes.
     * <li> Compare the repomd.xml checksums of aggregated repos to the checksums stored in properties.
     * <li> If the number of found indexes is more than 1 and any of the other checks returned true,
     * calculation is required.
     * </ul>
     *
     * @return true if calculation is required
     */
    private boolean shouldCalculateIndex() {
        log.debug("Testing for changes in repomd.xml in all of {}'s aggregated repos: {}",
                virtualRepo.getKey(), aggregatedRepos);
        // Properties on the virtual repomd.xml hold the checksum last seen for each aggregated
        // repo, keyed by repo key.
        Properties props = getPathProps(new RepoPathImpl(repodataDir, "repomd.xml"));
        int foundRepomdCount = 0;
        boolean hasChecksumMismatches = false;

        //Find if there is a change on some index under a category we are interested in
        for (RealRepo repo : aggregatedRepos) {
            RepoPath repomdPath = createRepomdRepoPath(repo);
            DownloadRequestContext repomdRequestContext = YumUtils.getRequestContextForIndex(repomdPath);
            RepoResource currentRepomd = repo.getInfo(repomdRequestContext);
            //If we do not find the file - skip the entire repo.
            if (!currentRepomd.isFound()) {
                if (log.isDebugEnabled()) {
                    log.debug("repomd.xml not found in {}, skipping repo {}", repomdPath.toPath(), repomdPath.getRepoKey());
                }
                continue;
            }

            foundRepomdCount++;

            //Compare the latest repomd.xml checksums to what we already have in properties
            String cachedChecksum = props.getFirst(repo.getKey());
            String currentRepomdChecksum = null;
            // Without item info, the current checksum stays null. Against a stored checksum, that
            // counts as a change.
            if (currentRepomd.getInfo() != null) {
                currentRepomdChecksum = currentRepomd.getInfo().getSha1();
            }
            if (isRepomdChecksumMismatch(repomdPath, cachedChecksum, currentRepomdChecksum)) {
                hasChecksumMismatches = true;
            }
        }

        return testCollectionResults(props, foundRepomdCount, hasChecksumMismatches);
    }

    private boolean testCollectionResults(Properties props, int foundRepomdCount, boolean hasChecksumMismatches) {
        RepoPath virtualRepomdPath = new RepoPathImpl(repodataDir, "repomd.xml");
        String repodataPath = repodataDir.toPath();

        // With fewer than two repomd.xml files, the merge is skipped even if checksums changed.
        if (foundRepomdCount < 2) {
            log.debug("Found {} repomd.xml indexes for location {} in all of {}'s aggregated repos - no need to " +
                    "calculate yum virtual index.", foundRepomdCount, repodataPath, virtualRepo.getKey());

            return false;
        }
        if (verifyCollectionResults(props, hasChecksumMismatches, virtualRepomdPath)) return true;

        log.debug("No new indexes or changes were found on aggregated resources for path {}, skipping calculation.",
                repodataPath);
        return false;
    }

    private boolean verifyCollectionResults(Properties props, boolean hasChecksumMismatches,
            RepoPath virtualRepomdPath) {
        // The checks run in order and the first true one wins. Empty properties, as on a first
        // run, always force a calculation.
        if (props.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No properties found on path {} to compare with aggregated resources - forcing calculation " +
                        "on path {}", virtualRepomdPath.toPath(), repodataDir.toPath());
            }
            return true;
        }
        // Properties exist but the merged repomd.xml is gone, so it must be rebuilt.
        if (!virtualRepo.itemExists(repodataDir.getPath() + PATH_REPOMD_XML)) {
            log.debug("cached repomd.xml not found at path {} on repo {}, triggering yum virtual metadata " +
                    "calculation.", repodataDir.getPath(), virtualRepo.getKey());
            return true;
        }
        if (hasChecksumMismatches) {
            if (log.isDebugEnabled()) {
                log.debug("Changes in checksums of aggregated resources and the cached index in repo {} were " +
                        "detected - triggering yum virtual metadata calculation on path {}", virtualRepo.getKey(),
                        virtualRepomdPath.toPath());
            }
            return true;
        }
        return false;
    }

    /**
     * Compares two repomd.xml checksum to determine if a calculation should be triggered.
     * Will log on both true conditions for debugging.
     *
     * @param repomdPath      - the current repomd.xml path for logging
     * @param cachedChecksum  - the cached repomd.xml checksum, as we have saved in properties
     * @param currentChecksum - the current repomd.xml checksum of the aggregated repo
     * @return true if a calculation should be performed
     */
    private boolean isRepomdChecksumMismatch(RepoPath repomdPath, String cachedChecksum, String currentChecksum) {
        // Blank stored and non-blank current means a new repo. Non-blank stored that differs from
        // current, including a null current, means a change. Blank stored with blank current is
        // not a mismatch.
        if (StringUtils.isBlank(cachedChecksum) && StringUtils.isNotBlank(currentChecksum)) {
            //New repo indexed
            log.trace("Found new index at {}", repomdPath);
            return true;

        } else if (StringUtils.isNotBlank(cachedChecksum) && !cachedChecksum.equals(currentChecksum)) {//Repodata changed
            log.trace("Changes detected in index at {}", repomdPath);
            return true;

        }

        return false;
    }

    @Nonnull
    private Properties getPathProps(RepoPath virtualRepomdPath) {
        PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);

        return propertiesService.getProperties(virtualRepomdPath);
    }

    /**
     * Navigates to each of the VR's aggregated repositories and retrieves the resources within specific paths.
     * Stores them in lists to be used later by the writer inside a locked, managed transaction.
     *
     * @return returns the number of repos it didnt had filelist.xml in
     */
    private int collectIndexesFromAggregatedRepos() {
        // Mutable so that getFileListIndex can increment the count across repos.
        MutableInt notIncludedFilelist = new MutableInt(0);

        for (RealRepo repo : aggregatedRepos) {
            RepoPath repomdPath = createRepomdRepoPath(repo);
            DownloadRequestContext repomdRequestContext = YumUtils.getRequestContextForIndex(repomdPath);

            RepoResource primaryIndex;
            RepoResource filelistsIndex;
            RepoResource otherIndex;
            RepoResource modulesIndex;
            RepoResource repomd;

            // A missing required index skips the whole repo. Because the lists are filled only
            // after all lookups succeed, no list gets a partial entry and the lists stay aligned.
            try {
                repomd = getRepomd(repo, repomdPath, repomdRequestContext);

                YumIndexPathsResolver indexPathsResolver =
                        resolveIndexPaths(repo, repomdPath, repomdRequestContext, repomd);

                primaryIndex = getIndex(repo, indexPathsResolver.primaryIndex);
                filelistsIndex = getFileListIndex(notIncludedFilelist, repo, indexPathsResolver);
                otherIndex = getIndex(repo, indexPathsResolver.otherIndex);
                // A null modules path means repomd.xml lists no modules index, which is not an
                // error. A listed index that is missing still skips the repo.
                modulesIndex = indexPathsResolver.modulesIndex == null ? null :
                        getIndex(repo, indexPathsResolver.modulesIndex);
            } catch (YumVirtualIndexSkipRepo ysr) {
                if (log.isDebugEnabled()) {
                    log.debug("", ysr);
                }
                continue; //Probably some index not found, skip this repo in this iteration
            }
            addIndicesToMergeList(primaryIndex, filelistsIndex, otherIndex, modulesIndex);
            // Checksums are recorded only for repos whose indexes were all collected.
            collectRepomdChecksum(repo, repomdPath, repomd);
        }

        return notIncludedFilelist.intValue();
    }

    /**
     * @throws YumVirtualIndexSkipRepo if repomd was not found
     */
    private RepoResource getRepomd(RealRepo repo, RepoPath repomdPath,
            DownloadRequestContext repomdRequestContext)
            throws YumVirtualIndexSkipRepo {
        RepoResource repomd = repo.getInfo(repomdRequestContext);
        if (!repomd.isFound()) {
            String err = String.format("repomd.xml not found in %s, skipping repo %s", repomdPath.toPath(),
                    repomdPath.getRepoKey());
            throw new YumVirtualIndexSkipRepo(err);
        }
        return repomd;
    }

    @Nullable
    private RepoResource getFileListIndex(MutableInt notIncludedFilelist, RealRepo repo,
            YumIndexPathsResolver indexPathsResolver)
            throws YumVirtualIndexSkipRepo {
        RepoResource filelistsIndex = null;
        // When filelists are not included, the repo is counted instead, so the mismatch check can
        // account for the shorter filelists list.
        if (indexPathsResolver.isIncludeFilelists()) {
            filelistsIndex = getIndex(repo, indexPathsResolver.filelistsIndex);
        } else {
            notIncludedFilelist.increment();
            log.debug("filelists.xml does not exists in repo {}, skipping {} for this repo",
                    repo.getKey(), repodataDir.getPath());
        }
        return filelistsIndex;
    }

    @Nonnull
    private RepoResource getIndex(RealRepo repo, RepoPath indexPath) throws YumVirtualIndexSkipRepo {
        RepoResource index = repo.getInfo(YumUtils.getRequestContextForIndex(indexPath));
        if (!index.isFound()) {
            String err = String.format(DEBUG_MSG_NO_PATH, index.getRepoPath().getPath(), repo.getKey(), repodataDir
                    .getPath
                            ());
            throw new YumVirtualIndexSkipRepo(err);
        }
        return index;
    }

    private void addIndicesToMergeList(RepoResource primaryIndex, RepoResource filelistsIndex,
            RepoResource otherIndex, RepoResource modulesIndex) {
        addIndexPathToList(primaryIndex, "primary.xml", primaryIndexes);
        addIndexPathToList(filelistsIndex, "filelists.xml", filelistsIndexes);
        addIndexPathToList(otherIndex, "other.xml", otherIndexes);
        addIndexPathToList(modulesIndex, "modules.yaml", modulesIndexes);
    }

    private void addIndexPathToList(@Nullable RepoResource index, String listName, List<RepoPath> indexes) {
        if (index == null) {
            return;
        }
        if (log.isTraceEnabled()) {
            log.trace("Adding path {} to {} merge list", index.getRepoPath().toPath(), listName);
        }
        indexes.add(index.getRepoPath());
    }

    private YumIndexPathsResolver resolveIndexPaths(RealRepo repo, RepoPath repomdPath,
            DownloadRequestContext repomdRequestContext,
            RepoResource repomd) throws YumVirtualIndexSkipRepo {
        YumIndexPathsResolver indexPathsResolver =
                resolveIndexPaths(repo, repomdPath, repomd, repomdRequestContext);
        // Read and parse failures are only logged by the overload below, so they surface here as
        // an unsuccessful resolver and skip the repo.
        if (!indexPathsResolver.isSuccessful()) {
            throw new YumVirtualIndexSkipRepo("Index resolver failed.");
        }
        return indexPathsResolver;
    }

    @Nonnull
    private YumIndexPathsResolver resolveIndexPaths(RealRepo repo, RepoPath repomdPath, RepoResource repomd,
            DownloadRequestContext repomdRequestContext) {
        if (log.isDebugEnabled()) {
            log.debug("Reading content of repomd.xml at {}", repomdPath.toPath());
        }
        YumIndexPathsResolver indexPathsResolver = getYumIndexPathsResolver(repo, repomdPath);
        // Every failure is caught. The resolver is returned in whatever state it reached, and
        // isSuccessful() decides the outcome.
        try (InputStream repomdStream = repo.getResourceStreamHandle(repomdRequestContext, repomd).getInputStream()) {
            String repomdContent = IOUtils.toString(repomdStream, StandardCharsets.UTF_8);
            indexPathsResolver.setRepomdContent(repomdContent);
            indexPathsResolver.detectIfFileListIncluded();
            indexPathsResolver.resolve();
        } catch (IOException | RepoRejectException ioe) {
            log.error("Can't retrieve repomd.xml at path {}. Skipping virtual index resolution for repo {} -> {}",
                    repomdPath.toPath(), repomdPath.getRepoKey(), ioe.getMessage());
            log.debug("", ioe);
        } catch (Exception e) {
            log.error("Can't resolve index paths from repomd.xml at path {} : {}", repomdPath.toPath(), e
                    .getMessage());
            log.debug("", e);
        }
        return indexPathsResolver;
    }

    private YumIndexPathsResolver getYumIndexPathsResolver(RealRepo repo, RepoPath repomdPath) {
        RepoDescriptor repoDescriptor = repo.getDescriptor();//Can be local or remote
        boolean skipFileListDetection = false;
        // A local repo with filelists indexing disabled skips filelists detection. A remote repo
        // always detects.
        if (repoDescriptor instanceof LocalRepoDescriptor) {
            LocalRepoDescriptor localRepoDescriptor = (LocalRepoDescriptor) repoDescriptor;
            skipFileListDetection = !localRepoDescriptor.isEnableFileListsIndexing();
        }
        return new YumIndexPathsResolver(repomdPath, skipFileListDetection);
    }

    private void collectRepomdChecksum(RealRepo repo, RepoPath repomdPath, RepoResource repomd) {
        // Repos without item info or with a blank SHA-1 get no entry in the map.
        if ((repomd.getInfo() != null) && StringUtils.isNotBlank(repomd.getInfo().getSha1())) {
            String checksum = repomd.getInfo().getSha1();
            if (log.isTraceEnabled()) {
                log.trace("Found checksum {} for repomd at path {}", checksum, repomdPath.toPath());
            }
            repomdChecksums.put(repo.getKey(), checksum);
        }
    }

    private RepoPath createRepomdRepoPath(RealRepo repo) {
        // The same relative path is used in every aggregated repo. For example, directory
        // "a/repodata" and repo key "x" give path "a/repodata/repomd.xml" in repo "x".
        return new RepoPathImpl(repo.getKey(), repodataDir.getPath() + PATH_REPOMD_XML);
    }

}
