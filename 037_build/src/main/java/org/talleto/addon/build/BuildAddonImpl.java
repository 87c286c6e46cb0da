/*
 * Implements the build addon's operations on stored builds: renaming the build name property on
 * artifacts, discarding old builds by date and count, resolving a build's artifacts for pattern
 * queries, mapped downloads and zip-style archives, diffing two builds, and linking artifacts to
 * the builds that produced or used them. Build lookups go through getBuildByNameAndNumber, and
 * artifact sets flow from the build service through read-permission and repository filters into
 * mapping or archiving. Retention returns one status holder that collects errors from every
 * deletion instead of stopping at the first. The class keeps no mutable state beyond the injected
 * services, so calls need no set order.
 */
package org.talleto.addon.build;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.addon.build.artifacts.BuildArtifactUsageHelper;
import org.talleto.addon.build.artifacts.BuildArtifactsMappingsResolver;
import org.talleto.addon.build.artifacts.ProducedBy;
import org.talleto.addon.build.artifacts.UsedBy;
import org.talleto.addon.build.diff.BuildsComparator;
import org.talleto.api.build.BuildRunComparators;
import org.talleto.api.build.diff.BuildsDiffArtifactModel;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.api.build.diff.BuildsDiffDependencyModel;
import org.talleto.api.build.diff.BuildsDiffPropertyModel;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.build.diff.BuildsDiff;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildRun;
import org.talleto.build.BuildServiceUtils;
import org.talleto.build.InternalBuildService;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.property.Property;
import org.talleto.fs.FileInfo;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.ForbiddenException;
import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildRetention;
import org.jalrenor.build.api.builder.dependency.PatternArtifactBuilder;
import org.jalrenor.build.api.dependency.BuildPatternArtifacts;
import org.jalrenor.build.api.dependency.BuildPatternArtifactsRequest;
import org.jalrenor.build.api.dependency.Pattern;
import org.jalrenor.build.api.dependency.PatternArtifact;
import org.jalrenor.build.api.dependency.PatternResult;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.PathMatcher;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BuildAddonImpl implements BuildAddon {
    private static final Logger log = LoggerFactory.getLogger(BuildAddonImpl.class);

    /**
     * Collaborators injected once by the constructor; the addons manager supplies the properties
     * addon, and the authorization service gates every build and file read below.
     */
    private AddonsManager addonsManager;
    private InternalRepositoryService internalRepositoryService;
    private SearchService searchService;
    private InternalBuildService buildService;
    private AuthorizationService authService;
    private AqlService aqlService;

    @Autowired
    public BuildAddonImpl(AddonsManager addonsManager, InternalRepositoryService internalRepositoryService,
            SearchService searchService, InternalBuildService buildService, AuthorizationService authService,
            AqlService aqlService) {
        this.addonsManager = addonsManager;
        this.internalRepositoryService = internalRepositoryService;
        this.searchService = searchService;
        this.buildService = buildService;
        this.authService = authService;
        this.aqlService = aqlService;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * Asks the build service for the build's artifact file infos over the given repositories, with
     * true and null as its other two arguments. An empty result is swapped for a fresh mutable
     * HashSet, so callers always get a non-null set they can change.
     */
    @Override
    @Nonnull
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(Build build,
            List<String> reposToSearch) {
        Set<ArtifactoryBuildArtifact> infos = buildService.getBuildArtifactsFileInfos(build, true, reposToSearch, null);
        if (infos.isEmpty()) {
            return Sets.newHashSet();
        }
        return infos;
    }

    /**
     * Finds every item whose build.name property equals the old name, with no result limit, and
     * rewrites the property one item at a time by deleting it and adding it back with the new
     * value. The single Property instance only carries the name and is reused for each item. A
     * failure on one item is logged and the loop goes on, so the final info message is logged even
     * when some items were not renamed.
     */
    @Override
    public void renameBuildNameProperty(String from, String to) {
        PropertiesAddon propertiesAddon = addonsManager.addonByType(PropertiesAddon.class);

        PropertySearchControls controls = new PropertySearchControls();
        controls.setLimitSearchResults(false);
        controls.put("build.name", from, false);

        ItemSearchResults<PropertySearchResult> results = searchService.searchProperty(controls);
        Property property = new Property();
        property.setName("build.name");
        List<PropertySearchResult> searchResults = results.getResults();
        if (searchResults.isEmpty()) {
            log.warn("Could not find artifacts with build name property value of '{}'. No properties were renamed.",
                    from);
        } else {
            for (PropertySearchResult propertySearchResult : searchResults) {
                RepoPath path = propertySearchResult.getItemInfo().getRepoPath();
                try {
                    propertiesAddon.deleteProperty(path, "build.name");
                    propertiesAddon.addProperty(path, null, property, to);
                    log.debug("Renamed build name properties from '{}' to '{}' for artifact '{}'.",
                            from, to, path.getId());
                } catch (Exception e) {
                    log.error("Failed to rename build name properties of artifact '{}' from '{}' to '{}'.",
                            path.getId(), from, to);
                }
            }
            log.info("Renamed artifact build name properties from '{}' to '{}'.", from, to);
        }
    }

    /**
     * The two retention rules run independently and in this order: by date when a minimum date is
     * set, then by count when the count is not -1. The count rule searches the build runs again
     * after the date rule has deleted some. Both write into the same status holder, which is
     * returned.
     */
    @Override
    public BasicStatusHolder discardOldBuilds(String buildName, BuildRetention buildRetention, boolean async) {
        BasicStatusHolder multiStatusHolder = new BasicStatusHolder();

        if (buildRetention.getMinimumBuildDate() != null) {
            discardOldBuildsByDate(buildName, buildRetention, multiStatusHolder, async);
        }

        if (buildRetention.getCount() > -1) {
            discardOldBuildsByCount(buildName, buildRetention, multiStatusHolder, async);
        }
        return multiStatusHolder;
    }

    /**
     * Both the retention date and each run's start date are truncated to midnight, so only whole
     * days count. For example, a minimum of the 10th at 15:00 and a run started on the 10th at
     * 08:00 both become the 10th at midnight; isBefore is false and the run is kept. Promoted or
     * pinned runs are skipped before the date is even looked at.
     */
    private void discardOldBuildsByDate(String buildName, BuildRetention buildRetention,
            BasicStatusHolder status, boolean async) {
        DateMidnight minimumBuildDate = new DateTime(buildRetention.getMinimumBuildDate()).toDateMidnight();
        log.debug("Discarding builds older than {}", minimumBuildDate.toString());

        Set<BuildRun> buildRuns = buildService.searchBuildsByNameInternally(buildName);
        for (BuildRun buildRun : buildRuns) {
            log.debug("Checking if build '{}' '{}' should be discarded", buildRun.getName(), buildRun.getNumber());
            if (isBuildPromotedOrPinned(buildRetention, buildRun)) {
                continue;
            }

            DateMidnight buildRunStartedDate = new DateTime(buildRun.getStartedDate()).toDateMidnight();
            if (buildRunStartedDate.isBefore(minimumBuildDate)) {
                log.info("Removing build '{}' that was started at '{}'", buildRun.getName(), buildRun.getStarted());
                doDeleteBuild(buildRun, buildRetention.isDeleteBuildArtifacts(), async, status);
            }
        }

        log.debug("Done discarding old builds by date");
    }

    /**
     * Keeps the newest N runs and deletes the rest. Promoted and pinned runs are left out of the
     * candidates, so they do not use up any of the N slots. For example, with 10 runs, a count of
     * 3 and 2 pinned runs, 8 candidates are sorted newest first, the first 3 are skipped and 5 are
     * deleted.
     */
    private void discardOldBuildsByCount(String buildName, BuildRetention discard,
            BasicStatusHolder status, boolean async) {
        if (discard.getCount() < 0) {
            log.debug("Negative count received '{}', ignoring retention count.", discard.getCount());
            return;
        }
        log.debug("Discarding old build by count ({})", discard.getCount());

        Set<BuildRun> buildRuns = buildService.searchBuildsByNameInternally(buildName);
        // This early return compares the count with all runs, pinned and promoted ones included,
        // before any are filtered out.
        if (buildRuns.size() < discard.getCount()) {
            log.debug("Found {} build runs which is less than {}. Not discarding any builds.",
                    buildRuns.size(), discard.getCount());
            return;
        }

        List<BuildRun> discardCandidates = Lists.newArrayList();
        for (BuildRun candidate : buildRuns) {
            log.debug("Checking if build '{}' '{}' should be discarded", candidate.getName(), candidate.getNumber());

            if (isBuildPromotedOrPinned(discard, candidate)) {
                continue;
            }

            discardCandidates.add(candidate);
        }

        // Reversing the start-date comparator puts the newest runs first, which is what lets
        // Iterables.skip keep the newest ones.
        Comparator<BuildRun> comparator = Collections.reverseOrder(BuildRunComparators.getBuildStartDateComparator());
        Collections.sort(discardCandidates, comparator);

        Iterable<BuildRun> buildInfosToDiscard = Iterables.skip(discardCandidates, discard.getCount());
        for (BuildRun buildRun : buildInfosToDiscard) {
            log.info("Removing build '{}' #'{}'", buildRun.getName(), buildRun.getNumber());
            doDeleteBuild(buildRun, discard.isDeleteBuildArtifacts(), async, status);
        }

        log.debug("Done discarding old builds by count");
    }

    /**
     * Wraps the retention delete so that one failing run is recorded as an error in the shared
     * status and in the log, with the stack trace at debug level only, and the caller's loop
     * carries on with the next run.
     */
    private void doDeleteBuild(BuildRun buildRun, boolean deleteArtifacts, boolean async, BasicStatusHolder status) {
        try {
            buildService.deleteBuildNumberByRetention(buildRun, deleteArtifacts, async, status);
        } catch (Exception e) {
            status.error(String.format("Deleting build %s #%s failed: %s",
                    buildRun.getName(), buildRun.getNumber(), e.getMessage()), log);

            log.error("Error while deleting build {} #{}: {}",
                    buildRun.getName(), buildRun.getNumber(), e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * A run is protected when it has any release status or when its number is on the retention's
     * keep list. Each protection logs its own reason, and the promoted check runs first.
     */
    private boolean isBuildPromotedOrPinned(BuildRetention buildRetention, BuildRun buildRun) {
        if (buildToDiscardWasPromoted(buildRun)) {
            log.info("Build '{}' '{}' will not be discarded since it has been promoted in it's past.",
                    buildRun.getName(), buildRun.getNumber());
            return true;
        }

        if (buildToDiscardIsPinned(buildRun, buildRetention)) {
            log.info("Build '{} '{} will not be discarded since it is pinned",
                    buildRun.getName(), buildRun.getNumber());
            return true;
        }
        return false;
    }

    /**
     * Returns null, without throwing, both when the build is not found and when the caller lacks
     * basic read on it. Otherwise it adds one PatternResult per requested pattern, in request
     * order, all matched against the same set of the build's artifact files.
     */
    @Override
    public BuildPatternArtifacts getBuildPatternArtifacts(@Nonnull BuildPatternArtifactsRequest buildPatternArtifactsRequest, final String servletContextUrl) {
        String buildName = buildPatternArtifactsRequest.getBuildName();
        String buildNumber = buildPatternArtifactsRequest.getBuildNumber();
        Build build = getBuildByNameAndNumber(buildName, buildNumber, null);

        if (build == null) {
            return null;
        }

        if (!authService.isBuildBasicRead(buildName, buildNumber, build.getStarted())) {
            return null;
        }

        BuildPatternArtifacts buildPatternArtifacts = new BuildPatternArtifacts(buildName, build.getNumber(), build.getStarted(), build.getUrl());

        Set<FileInfo> fileInfos = Sets.newHashSet(BuildServiceUtils.toFileInfoList(
                getBuildArtifactsFileInfosWithFallback(build, null)));

        for (Pattern pattern : buildPatternArtifactsRequest.getPatterns()) {
            String patternStr = pattern.getPattern().replaceFirst(":", "/");
            buildPatternArtifacts.addPatternResult(getPatternResult(servletContextUrl, fileInfos, patternStr));
        }
        return buildPatternArtifacts;
    }

    /**
     * Null file infos are dropped before matching. Each file is matched on its repository key
     * joined to its relative path with a slash, and each match is turned into a PatternArtifact.
     */
    private PatternResult getPatternResult(String servletContextUrl, Set<FileInfo> fileInfos, String patternStr) {
        return new PatternResult(fileInfos
                .stream()
                .filter(Objects::nonNull)
                .filter(fileInfo -> PathMatcher.matches(patternStr, fileInfo.getRepoKey() + '/' + fileInfo.getRelPath()))
                .map(fileInfo -> toPatternArtifact(servletContextUrl, fileInfo))
                .collect(Collectors.toList()));
    }

    /**
     * The URI is relative to the given server URL. The last-modified value is read as epoch
     * milliseconds and wrapped in a Date.
     */
    private PatternArtifact toPatternArtifact(String servletContextUrl, FileInfo fileInfo) {
        return new PatternArtifactBuilder()
                .artifactoryUrl(servletContextUrl)
                .uri(fileInfo.getRepoKey() + "/" + fileInfo.getRelPath())
                .sha1(fileInfo.getSha1())
                .size(fileInfo.getSize())
                .lastModifiedDate(new Date(fileInfo.getLastModified()))
                .build();
    }

    /**
     * A non-blank build number wins over the status. When only the status is given, it is passed
     * both as the number and as the status, so the reserved words and the status lookup in
     * getBuildByNameAndNumber apply to it. When both are blank, or no build is found, the result
     * is null. An unreadable build throws ForbiddenException instead. The files are narrowed to
     * readable items and then to the requested repositories before the mapping turns each file
     * into an output path.
     */
    @Override
    public Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        String buildName = buildArtifactsRequest.getBuildName();
        String buildNumber = buildArtifactsRequest.getBuildNumber();
        String buildStatus = buildArtifactsRequest.getBuildStatus();

        Build build = null;
        if (StringUtils.isNotBlank(buildNumber)) {
            build = getBuildByNameAndNumber(buildName, buildNumber, null);
        } else if (StringUtils.isNotBlank(buildStatus)) {
            // We treat the buildStatus as pseudo-buildNumber in this case.
            build = getBuildByNameAndNumber(buildName, buildStatus, buildStatus);
        }
        if (build == null) {
            log.debug("Couldn't find build {}", buildName);
            return null;
        }

        if (!authService.isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted())) {
            throw new ForbiddenException(String.format("User is not authorized to access build %s:%s artifacts",
                    build.getName(), build.getNumber()));
        }

        Set<FileInfo> fileInfos = Sets.newHashSet(BuildServiceUtils.toFileInfoList(
                getBuildArtifactsFileInfosWithFallback(build, buildArtifactsRequest.getRepos())));
        fileInfos = filterByReadPermissions(fileInfos);
        fileInfos = filterByRepoKeys(fileInfos, buildArtifactsRequest.getRepos());
        return BuildArtifactsMappingsResolver.resolve(fileInfos, buildArtifactsRequest.getMappings());
    }

    /**
     * Returns null when no artifacts resolve. Otherwise it copies each mapped artifact into a
     * fresh temp directory under its output path, packs that directory into a temp archive of the
     * requested type, and deletes the directory. The returned archive file belongs to the caller.
     */
    @Override
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        Map<FileInfo, String> buildArtifacts = getBuildArtifacts(buildArtifactsRequest);
        if (buildArtifacts == null || buildArtifacts.isEmpty()) {
            log.debug("Skipping build artifacts archive, no results found.");
            return null;
        }

        ArtifactoryHome artifactoryHome = ContextHelper.get().getArtifactoryHome();
        File workTmpDir = artifactoryHome.getTempWorkDir();

        String archiveDirName = getUniqueBuildArtifactsArchiveDirName(buildArtifactsRequest);
        // Creating a temp file reserves a unique name, which is then deleted and recreated as a
        // directory, so requests for the same build do not share a folder.
        File archiveTmpDir = FilePersistenceHelper.createTempFile(workTmpDir, archiveDirName + "_", null);
        FileUtils.deleteDirectory(archiveTmpDir);
        log.info("Creating build artifacts temp archive directory: {}", archiveTmpDir.getAbsolutePath());
        FileUtils.forceMkdir(archiveTmpDir);

        log.info("Creating build artifacts archive...");
        for (Map.Entry<FileInfo, String> entry : buildArtifacts.entrySet()) {
            ResourceStreamHandle handle = null;
            FileInfo fileInfo = entry.getKey();
            try {
                handle = internalRepositoryService.getResourceStreamHandle(fileInfo.getRepoPath());
                // Only resources with content are copied into the archive directory
                if (handle.getSize() > 0) {
                    // The output path comes from the mapping. A path that resolves outside the
                    // temp directory, such as one with ../ segments, is skipped with a warning
                    // instead of being written.
                    File file = new File(archiveTmpDir, entry.getValue());
                    if (!isWithinDirectory(archiveTmpDir, file)) {
                        log.warn("Skipping build artifact '{}': output path '{}' is outside the archive directory.",
                                fileInfo.getRepoPath(), entry.getValue());
                        continue;
                    }
                    FileUtils.copyInputStreamToFile(handle.getInputStream(), file);
                }
            } finally {
                // Runs even when the stream lookup or the copy throws, and closeQuietly tolerates
                // the null handle left when the lookup itself fails.
                IOUtils.closeQuietly(handle);
            }
        }
        ArchiveType archiveType = buildArtifactsRequest.getType();
        File archiveFile = FilePersistenceHelper.createTempFile(workTmpDir, archiveDirName + "_", "." + archiveType.value());
        ArchiveUtils.archive(archiveTmpDir, archiveFile, true, archiveType);
        log.info("Deleting build artifacts temp archive directory.");
        FileUtils.deleteDirectory(archiveTmpDir);

        log.info("Finished archiving build artifacts: '{}'", archiveFile.getAbsolutePath());
        return archiveFile;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The trailing
     * separator stops a sibling like /tmp/a_10 from passing as inside /tmp/a_1 just because it
     * shares a prefix.
     */
    private boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * A new comparator and diff are made for each call. The artifacts, dependencies and properties
     * sections are each filled into their new, updated, unchanged and removed buckets.
     */
    @Override
    public BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild, String baseStorageInfoUri) {
        BuildsComparator buildsComparator = new BuildsComparator();
        BuildsDiff buildsDiff = new BuildsDiff();
        // Artifacts
        addArtifacts(buildsDiff, buildsComparator, firstBuild, secondBuild, baseStorageInfoUri);
        // Dependencies
        addDependencies(buildsDiff, buildsComparator, firstBuild, secondBuild, baseStorageInfoUri);
        // Properties
        addProperties(buildsDiff, buildsComparator, firstBuild, secondBuild);
        return buildsDiff;
    }

    /**
     * Looks the file up by its actual SHA-1 and MD5 together and converts only the first row. It
     * returns null when nothing matches.
     */
    @Override
    public FileInfo getFileBeanInfo(BaseBuildFileBean artifact, Build build) {
        FileInfo fileInfo = null;
        AqlEagerResult<AqlItem> result = getFileBuildInfoData(artifact);
        if (result.getSize() > 0) {
            fileInfo = toFileInfo.apply(result.getResult(0));
        }
        return fileInfo;

    }

    @Override
    public Map<FileInfo, String> mapBuildArtifactsToOutputPaths(Set<FileInfo> fileInfos, BuildArtifactsMapping mapping) {
        return BuildArtifactsMappingsResolver.resolve(fileInfos, mapping);
    }

    @Override
    public Set<FileInfo> filterBuildArtifactsByPattern(Set<FileInfo> buildArtifacts, BuildArtifactsMapping mapping) {
        return BuildArtifactsMappingsResolver.getMatchedBuildArtifacts(buildArtifacts, mapping);
    }

    /**
     * Only builds the caller has basic read on are loaded. For each one, the helper appends to the
     * passed producedBy and usedBy lists, so the results come back in those caller-owned lists,
     * not in a return value.
     */
    @Override
    public void populateArtifactBuildInfo(FileInfo artifact, List<BuildRun> dependencyBuilds,
            List<BuildRun> producedByBuilds, List<ProducedBy> producedByList, List<UsedBy> usedByList) {
        BuildArtifactUsageHelper helpMe = new BuildArtifactUsageHelper(artifact, producedByList, usedByList);
        dependencyBuilds.stream().filter(buildRun -> authService.isBuildBasicRead(buildRun.getName(), buildRun.getNumber(),
                buildRun.getStarted())).forEach(buildRun -> {
            Build build = buildService.getBuildInternally(buildRun);
            helpMe.populateBuildUsedBy(buildRun, build);
        });
        producedByBuilds.stream().filter(buildRun -> authService.isBuildBasicRead(buildRun.getName(), buildRun.getNumber(),
                buildRun.getStarted())).forEach(buildRun -> {
            Build build = buildService.getBuildInternally(buildRun);
            helpMe.populateArtifactProducedBy(buildRun, build);
        });
    }

    /**
     * Builds a FileInfoImpl from one AQL item row, or returns null for a null row. A path of .
     * marks the repository root, so the repo path is just the name. Otherwise path and name are
     * joined: repo libs, path org/a and name a.jar give org/a/a.jar.
     */
    private final Function<AqlItem, FileInfoImpl> toFileInfo = input -> {
        if (input == null) {
            return null;
        }
        String path = input.getPath();
        RepoPath repoPath;
        if (StringUtils.equals(path, ".")) {
            repoPath = RepoPathFactory.create(input.getRepo(), input.getName());
        } else {
            repoPath = RepoPathFactory.create(input.getRepo(), path + '/' + input.getName());
        }
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath);
        fileInfo.setSize(input.getSize());
        // Both timestamps are stored as epoch milliseconds.
        fileInfo.setCreated(input.getCreated().getTime());
        fileInfo.setLastUpdated(input.getUpdated().getTime());
        fileInfo.setCreatedBy(input.getCreatedBy());
        fileInfo.setModifiedBy(input.getModifiedBy());
        Set<ChecksumInfo> checksums = Sets.newHashSet();
        checksums.add(new ChecksumInfo(ChecksumType.md5, input.getOriginalMd5(), input.getActualMd5()));
        checksums.add(new ChecksumInfo(ChecksumType.sha1, input.getOriginalSha1(), input.getActualSha1()));
        // The row gives only one SHA-256 value, so it becomes the actual checksum and the fixed
        // NO_ORIG string fills the original side.
        checksums.add(new ChecksumInfo(ChecksumType.sha256, "NO_ORIG", input.getSha2()));
        fileInfo.setChecksums(checksums);
        return fileInfo;
    };

    /**
     * The two checksum conditions are joined with AND, so a row must match both actual values.
     */
    private AqlEagerResult<AqlItem> getFileBuildInfoData(BaseBuildFileBean artifact) {
        AqlApiItem aql = AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.sha1Actual().equal(artifact.getSha1()),
                AqlApiItem.md5Actual().equal(artifact.getMd5())
        ));
        return aqlService.executeQueryEager(aql);
    }

    /**
     * Each status call scans the full comparison list again, and every model lands in the bucket
     * that matches its status.
     */
    private void addArtifacts(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild, String baseUri) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareArtifacts(firstBuild, secondBuild);
        filterAndGetArtifacts(buildsDiff.artifacts.newItems, buildsDiffModels, BuildsDiffStatus.NEW, baseUri);
        filterAndGetArtifacts(buildsDiff.artifacts.updated, buildsDiffModels, BuildsDiffStatus.UPDATED, baseUri);
        filterAndGetArtifacts(buildsDiff.artifacts.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED, baseUri);
        filterAndGetArtifacts(buildsDiff.artifacts.removed, buildsDiffModels, BuildsDiffStatus.REMOVED, baseUri);
    }

    /**
     * Adds the models with the given status to the target list in their original order. A model
     * with a repo path gets baseUri/repoPath.toPath() as its URI, and one without keeps its URI
     * unchanged. The cast requires compareArtifacts to return artifact models.
     */
    @SuppressWarnings("unchecked")
    private void filterAndGetArtifacts(List<BuildsDiffArtifactModel> artifacts,
            List<BuildsDiffBaseFileModel> buildsDiffModels, final BuildsDiffStatus status, String baseUri) {
        Iterable<BuildsDiffBaseFileModel> newFilter =
                Iterables.filter(buildsDiffModels,
                        new Predicate<BuildsDiffBaseFileModel>() {
                            @Override
                            public boolean apply(BuildsDiffBaseFileModel input) {
                                return status.equals(input.getStatus());
                            }
                        });

        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            RepoPath repoPath = buildsDiffModel.getRepoPath();
            if (repoPath != null) {
                String uri = baseUri + "/" + repoPath.toPath();
                buildsDiffModel.setUri(uri);
            }
            artifacts.add((BuildsDiffArtifactModel) buildsDiffModel);
        }
    }

    private void addDependencies(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild, String baseUri) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareDependencies(firstBuild, secondBuild);
        filterAndGetDependencies(buildsDiff.dependencies.newItems, buildsDiffModels, BuildsDiffStatus.NEW, baseUri);
        filterAndGetDependencies(buildsDiff.dependencies.updated, buildsDiffModels, BuildsDiffStatus.UPDATED, baseUri);
        filterAndGetDependencies(buildsDiff.dependencies.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED,
                baseUri);
        filterAndGetDependencies(buildsDiff.dependencies.removed, buildsDiffModels, BuildsDiffStatus.REMOVED, baseUri);
    }

    @SuppressWarnings("unchecked")
    private void filterAndGetDependencies(List<BuildsDiffDependencyModel> dependencies,
            List<BuildsDiffBaseFileModel> buildsDiffModels, final BuildsDiffStatus status, String baseUri) {
        Iterable<BuildsDiffBaseFileModel> newFilter =
                Iterables.filter(buildsDiffModels,
                        new Predicate<BuildsDiffBaseFileModel>() {
                            @Override
                            public boolean apply(BuildsDiffBaseFileModel input) {
                                return status.equals(input.getStatus());
                            }
                        });

        // Unlike artifacts, the URI here is built explicitly from the repository key and path:
        // base B, repo libs and path a/b.jar give B/libs/a/b.jar.
        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            RepoPath repoPath = buildsDiffModel.getRepoPath();
            if (repoPath != null) {
                String uri = baseUri + "/" + repoPath.getRepoKey() + "/" + repoPath.getPath();
                buildsDiffModel.setUri(uri);
            }
            dependencies.add((BuildsDiffDependencyModel) buildsDiffModel);
        }
    }

    private void addProperties(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild) {
        List<BuildsDiffPropertyModel> buildsDiffModels = buildsComparator.compareProperties(firstBuild, secondBuild);
        filterAndGetProperties(buildsDiff.properties.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetProperties(buildsDiff.properties.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetProperties(buildsDiff.properties.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetProperties(buildsDiff.properties.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * Properties have no repository location, so the matching models are copied into the target
     * bucket as they are, with no URI set.
     */
    @SuppressWarnings("unchecked")
    private void filterAndGetProperties(List<BuildsDiffPropertyModel> dependencies,
            List<BuildsDiffPropertyModel> buildsDiffModels, final BuildsDiffStatus status) {
        Iterable<BuildsDiffPropertyModel> newFilter =
                Iterables.filter(buildsDiffModels,
                        new Predicate<BuildsDiffPropertyModel>() {
                            @Override
                            public boolean apply(BuildsDiffPropertyModel input) {
                                return status.equals(input.getStatus());
                            }
                        });
        for (BuildsDiffPropertyModel buildsDiffModel : newFilter) {
            dependencies.add(buildsDiffModel);
        }
    }

    /**
     * The name is the build name, a dash, then the number, or the status when the number is blank.
     * Each run of non-word characters becomes one underscore, so my build-1.0 becomes
     * my_build_1_0.
     */
    private String getUniqueBuildArtifactsArchiveDirName(BuildArtifactsRequest buildArtifactsRequest) {
        StringBuilder builder = new StringBuilder(buildArtifactsRequest.getBuildName()).append("-");
        String buildNumber = buildArtifactsRequest.getBuildNumber();
        if (StringUtils.isBlank(buildNumber)) {
            builder.append(buildArtifactsRequest.getBuildStatus());
        } else {
            builder.append(buildNumber);
        }
        String buildName = builder.toString();
        return buildName.replaceAll("\\W+", "_");
    }

    /**
     * Returns a new set holding only non-null files the current user can read.
     */
    private Set<FileInfo> filterByReadPermissions(Set<FileInfo> fileInfos) {
        return Sets.newHashSet(Iterables.filter(fileInfos, new Predicate<FileInfo>() {
            @Override
            public boolean apply(@Nullable FileInfo input) {
                return input != null && authService.canRead(input.getRepoPath());
            }
        }));
    }

    /**
     * A null or empty repository list means no narrowing, and the same set instance comes back.
     * Otherwise only files whose repository key is in the list are kept, in a new set.
     */
    private Set<FileInfo> filterByRepoKeys(Set<FileInfo> fileInfos, final List<String> reposToSearch) {
        if (reposToSearch == null || reposToSearch.isEmpty()) {
            return fileInfos;
        }
        return Sets.newHashSet(Iterables.filter(fileInfos, new Predicate<FileInfo>() {
            @Override
            public boolean apply(@Nullable FileInfo input) {
                return input != null && reposToSearch.contains(input.getRepoKey());
            }
        }));
    }

    /**
     * The checks run in a fixed order: the reserved number LATEST, then LAST_RELEASE, which looks
     * up the latest build with status Released, then a non-blank status, which looks up the latest
     * build with that status, and finally an exact number lookup. A miss logs a warning and
     * returns null, and callers test for that null.
     */
    private Build getBuildByNameAndNumber(String buildName, String buildNumber, String buildStatus) {
        Build build;
        if (buildNumber.equals("LATEST")) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, buildNumber);
        } else if (buildNumber.equals("LAST_RELEASE")) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, "Released");
        } else if (StringUtils.isNotBlank(buildStatus)) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, buildStatus);
        } else {
            build = buildService.getLatestBuildByNameAndNumberInternally(buildName, buildNumber);
        }
        if (build == null) {
            log.warn("Build [{}], number [{}] - no results found, check correctness of build name and build number.",
                    buildName, buildNumber);
            return null;
        }
        return build;
    }

    /**
     * Pinning is an exact string match of the run number against the retention's keep list.
     */
    private boolean buildToDiscardIsPinned(BuildRun buildRun, BuildRetention buildRetention) {
        return buildRetention.getBuildNumbersNotToBeDiscarded().contains(buildRun.getNumber());
    }

    /**
     * Any non-blank release status counts as promoted, whatever its value.
     */
    private boolean buildToDiscardWasPromoted(BuildRun buildRun) {
        return StringUtils.isNotBlank(buildRun.getReleaseStatus());
    }
}
