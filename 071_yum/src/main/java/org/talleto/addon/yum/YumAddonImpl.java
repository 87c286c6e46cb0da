/*
 * Builds and refreshes YUM repository metadata for RPM folders and turns stored RPM metadata into
 * the view models returned for a single file. A calculation request is resolved into folder paths,
 * either given or found by an AQL folder query, and each path becomes a work item run through the
 * context bean's sync or async entry point. Each run switches the thread to the system identity,
 * indexes the folder's RPMs into a sink, writes repodata through one of the writeMetadata
 * overloads and then restores the caller's authentication. After a local folder is indexed, every
 * YUM virtual repository that contains that repository is asked to recalculate its own repodata
 * for the same path.
 */
package org.talleto.addon.yum;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.Addon;
import org.talleto.addon.yum.indexer.ArtifactoryRpmArtifact;
import org.talleto.addon.yum.indexer.RpmArtifactProvider;
import org.talleto.addon.yum.indexer.RpmFsCachedMetadataExtractor;
import org.talleto.addon.yum.indexer.RpmRepoMetadataSink;
import org.talleto.addon.yum.util.YumUtils;
import org.talleto.addon.yum.virtual.index.RpmCalculationWorkItem;
import org.talleto.addon.yum.virtual.index.YumVirtualCalculationWorkItem;
import org.talleto.addon.yum.virtual.index.YumVirtualCalculator;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.RequestContext;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.Entry;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.indexer.RpmRepoIndexer;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;
import org.jalrenor.metadata.yum.writer.YumRepoMetadataWriter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Serves as both the YUM addon entry point and the writer that the RPM indexer calls back into
 * through the context bean.
 */
public class YumAddonImpl implements InternalYumAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(YumAddonImpl.class);

    /**
     * Reads stored RPM metadata, pre-fills the sink with existing group data and is passed to the
     * cached extractor as its source.
     */
    @Autowired
    private InternalYumService yumService;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Receives the virtual repository work items; this class only builds them and hands them over.
     */
    @Autowired
    private YumVirtualCalculator virtualCalculator;

    /**
     * Runs the folder query that finds index candidates when a request names no paths.
     */
    @Autowired
    private AqlService aqlService;

    /**
     * The repo descriptor is used only when no paths are given. Passing one or more paths skips
     * the candidate search, so the repo may then be null.
     */
    @Override
    public void requestRpmMetadataCalculation(LocalRepoDescriptor repo, String passphrase, boolean async,
                                              RepoPath... pathsToCalculate) {
        // if no path is passed, than search all
        if (pathsToCalculate.length == 0) {
            if (repo == null) {
                log.error("Rpm calculation request could not be processed. " +
                        "No path or repo provided.");
                return;
            }
            pathsToCalculate = getCandidatesForCalculation(repo);
        }

        log.debug("Rpm calculation for {} different folders starting", pathsToCalculate.length);

        // Every path gets its own work item carrying the same passphrase. Calls go through the
        // context bean rather than straight to this object, so each call passes through the
        // container's bean.
        for (RepoPath repoPath : pathsToCalculate) {
            RpmCalculationWorkItem rpmCalculationWorkItem = new RpmCalculationWorkItem(repoPath, passphrase);
            if (async) {
                log.debug("Adding async Rpm calculation for {} job", repoPath.getPath());
                getTxMe().calculateRpmMetadataAsync(rpmCalculationWorkItem);
            } else {
                log.debug("Adding sync Rpm calculation for {} job", repoPath.getPath());
                getTxMe().calculateRpmMetadataSync(rpmCalculationWorkItem);
            }
        }

    }

    @Override
    public void calculateRpmMetadataAsync(RpmCalculationWorkItem rpmCalculationWorkItem) {
        log.debug("Async Rpm calculation for {}", rpmCalculationWorkItem.getPath());

        String passphrase = rpmCalculationWorkItem.getPassphrase();
        RepoPath repoPath = rpmCalculationWorkItem.getPath();
        calculateYumMetadata(passphrase, repoPath);
    }

    @Override
    public void calculateRpmMetadataSync(RpmCalculationWorkItem rpmCalculationWorkItem) {
        log.debug("Sync Rpm calculation for {}", rpmCalculationWorkItem.getPath());

        String passphrase = rpmCalculationWorkItem.getPassphrase();
        RepoPath repoPath = rpmCalculationWorkItem.getPath();
        calculateYumMetadata(passphrase, repoPath);
    }

    /**
     * Returns null when the service has no metadata for the file. Otherwise the library model is
     * copied field by field into the addon's own model types.
     */
    public ArtifactRpmMetadata getRpmMetadata(FileInfo fileInfo) {
        RpmMetadata rpmMetadata = yumService.getMetadataForRepoPath(
                new ArtifactoryRpmArtifact(InternalContextHelper.get(),fileInfo)
        );

        if(rpmMetadata==null){
            return null;
        }
        return populateRpmMetaDataToModel(rpmMetadata);

    }


    @Override
    public void invokeVirtualCalculationIfNeeded(RepoPath yumRepoRootPath) {
        LocalRepoDescriptor descriptor = repositoryService.localOrCachedRepoDescriptorByKey(
                yumRepoRootPath.getRepoKey());
        if (descriptor != null) {
            // For example, root path "centos/7" in a repo that belongs to YUM virtual
            // "yum-virtual" gives the path ("yum-virtual", "centos/7/repodata"). Virtual repos of
            // other types are skipped.
            repositoryService.getVirtualReposContainingRepo(descriptor)
                    .stream()
                    .filter(repo -> RepoType.YUM.equals(repo.getType()))
                    .map(RepoDescriptor::getKey)
                    .map(repoKey -> new RepoPathImpl(repoKey, yumRepoRootPath.getPath() + "/repodata"))
                    .forEach(
                            path -> {
                                log.debug("Triggering virtual yum metadata calculation for path {} on repo {} " +
                                                "after event on path", yumRepoRootPath.getPath(),
                                        path.getRepoKey());
                                // A null request context makes the async method build one from the
                                // path through YumUtils.
                                calculateVirtualYumMetadataAsync(path, null);
                            }
                    );
        }
    }

    @Override
    public void calculateVirtualYumMetadataAsync(RepoPath requestedPath,@Nullable RequestContext requestContext) {
        if(requestContext == null) {
            requestContext = YumUtils.getRequestContextForIndex(requestedPath);
        }
        virtualCalculator.calculateYumVirtualMetadataAsync(new YumVirtualCalculationWorkItem(requestedPath,
                requestContext));
    }

    @Override
    public void calculateVirtualYumMetadata(RepoPath requestedPath, RequestContext requestContext) {
        if (requestContext == null) {
            requestContext = YumUtils.getRequestContextForIndex(requestedPath);
        }
        virtualCalculator.calculateYumVirtualMetadata(new YumVirtualCalculationWorkItem(requestedPath, requestContext));
    }


    /**
     * Assembles the full view model from the general, misc, changelog and the four
     * dependency-entry sections.
     */
    private ArtifactRpmMetadata populateRpmMetaDataToModel(RpmMetadata rpmMetadata){

        ArtifactRpmMetadata am = new ArtifactRpmMetadata();

        am.setDescription(rpmMetadata.description);
        GeneralRpmMetadata general = getGeneralRpmMetadata(rpmMetadata);
        am.setGeneralRpmMetadata(general);

        MiscRpmMetadata misc = getMiscRpmMetadata(rpmMetadata);
        am.setMiscRpmMetadata(misc);


        List<MetadataChangeLog> metadataChangeLogs = getMetadataChangeLogs(rpmMetadata);
        am.setChangeLogs(metadataChangeLogs);

        // Missing dependency lists become empty lists instead of nulls.
        List<MetadataEntry> conflicts = getEntries(rpmMetadata.conflict);
        List<MetadataEntry> obsoletes = getEntries(rpmMetadata.obsolete);

        List<MetadataEntry> provides = getEntries(rpmMetadata.provide);
        List<MetadataEntry> requires = getEntries(rpmMetadata.require);

        am.setConflict(conflicts);
        am.setProvide(provides);
        am.setRequire(requires);
        am.setObsolete(obsoletes);

        return am;
    }


    /**
     * Changelog dates are epoch seconds. They are converted to milliseconds and printed as "MMM dd
     * yyyy" with US month names, so 60 seconds becomes 60000 ms before formatting. The time zone
     * is Joda's default zone.
     */
    private List<MetadataChangeLog> getMetadataChangeLogs(RpmMetadata rpmMetadata){
        DateTimeFormatter format = DateTimeFormat.forPattern("MMM dd yyyy").withLocale(Locale.US);

        List<MetadataChangeLog> metadataChangeLogs = new ArrayList<>();

        // Keeps the changelog order of the source metadata.
        rpmMetadata.changeLogs.forEach(change -> {
            metadataChangeLogs.add(
                    new MetadataChangeLog(change.author, format.print(TimeUnit.SECONDS.toMillis(change.date)), change.text));
        });

        return metadataChangeLogs;
    }


    /**
     * A null input gives an empty list. Otherwise each entry's epoch, flags, name, pre, release
     * and version are copied in order.
     */
    private List<MetadataEntry> getEntries(List<Entry> entries){
        if(entries == null){
            return new ArrayList<>(0);
        }

        List<MetadataEntry> entriesModel = new ArrayList<>();
        entries.forEach(entry -> {
            entriesModel.add(
                    new MetadataEntry(entry.epoch, entry.flags, entry.name, entry.pre, entry.release, entry.version));
        });
        return entriesModel;
    }

    /**
     * Copies the descriptive package fields one to one, without any conversion.
     */
    private MiscRpmMetadata getMiscRpmMetadata(RpmMetadata rpmMetadata){
        MiscRpmMetadata misc = new MiscRpmMetadata();
        misc.setBuildHost(rpmMetadata.buildHost);
        misc.setPackager(rpmMetadata.packager);
        misc.setSourceRpm(rpmMetadata.sourceRpm);
        misc.setUrl(rpmMetadata.url);
        misc.setVendor(rpmMetadata.vendor);
        return misc;
    }

    /**
     * Build time is also in epoch seconds. It is converted to milliseconds and rendered by
     * Date.toString, which uses the JVM's default time zone.
     */
    private GeneralRpmMetadata getGeneralRpmMetadata(RpmMetadata rpmMetadata){
        GeneralRpmMetadata general = new GeneralRpmMetadata();
        general.setName(rpmMetadata.name);
        general.setBuildDate( new Date(TimeUnit.SECONDS.toMillis(rpmMetadata.buildTime)).toString());
        general.setEpoch(rpmMetadata.epoch);
        general.setRelease(rpmMetadata.release);
        general.setSize(rpmMetadata.size);
        general.setSummary(rpmMetadata.summary);
        general.setVersion(rpmMetadata.version);
        return general;
    }

    /**
     * Runs asynchronously with no passphrase. Since a path is given, the null repo is never
     * consulted.
     */
    @Override
    public void calculateYumMetadata(RepoPath yumRepoRootPath) {
        requestRpmMetadataCalculation(null, null, true, yumRepoRootPath);
    }


    /**
     * The caller's authentication is captured before switching to the system identity and restored
     * in finally even if indexing throws. The virtual follow-up therefore runs under the original
     * authentication.
     */
    @Override
    public void calculateYumMetadata(@Nullable String passphrase, RepoPath yumRepoRootPath) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        InternalArtifactoryContext context = InternalContextHelper.get();
        context.getSecurityService().authenticateAsSystem();
        try {
            calculateYumMetadataAsSystem(yumRepoRootPath, passphrase, context);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }

        invokeVirtualCalculationIfNeeded(yumRepoRootPath);
    }

    /**
     * Order matters here. Leftover SQLite DB files are removed first, then the folder is indexed
     * into the sink, then stale signature and old group files are cleaned. Indexing errors are
     * logged with the message only; the stack trace appears only at debug level.
     */
    private void calculateYumMetadataAsSystem(RepoPath repoPath, @Nullable String passphrase,
                                              InternalArtifactoryContext context) {
        log.info("Starting to calculate Rpm metadata for '{}'.", repoPath);
        long start = System.currentTimeMillis();
        getTxMe().removeResidualSqliteDbFiles(repoPath);
        // A signature is generated only when the effective passphrase, the one given or a fallback
        // from YumUtils, passes the validity check.
        String decryptedPassphrase = YumUtils.getEffectivePassphrase(passphrase);
        boolean generateSignature = YumUtils.isPassphraseValid(decryptedPassphrase);

        LocalRepoDescriptor localRepoDescriptor = repositoryService.localRepoDescriptorByKey(repoPath.getRepoKey());

        // Falls back to a general lookup when the key is not a local repository, so the writer
        // settings still get a descriptor.
        RepoDescriptor repoDescriptor = localRepoDescriptor != null ?
                localRepoDescriptor : repositoryService.repoDescriptorByKey(repoPath.getRepoKey());

        RpmRepoMetadataWriterWithExecutorContext rpmIndexerContext =
                YumUtils.getRpmMetadataWriter(decryptedPassphrase, generateSignature, repoDescriptor);
        RpmRepoMetadataSink sink = new RpmRepoMetadataSink(repoPath);
        // Returns the names of group files to delete. They are removed only after a successful
        // index, so a failed run leaves them in place.
        List<String> groupFilesToDelete = yumService.populateWithExistingYumGroup(repoPath, sink, rpmIndexerContext);

        try {
            // The try-with-resources closes the indexer before the outer catch and finally run.
            try (RpmRepoIndexer rpmRepoIndexer = new RpmRepoIndexer(new RpmFsCachedMetadataExtractor(yumService),
                    new RpmMetadataWriter(), rpmIndexerContext)) {
                rpmRepoIndexer.index(new RpmArtifactProvider(context, repoPath), sink, rpmIndexerContext);
                // Without a signature, any repomd.xml.asc and repomd.xml.key from an earlier
                // signed run would no longer match the new repomd.xml, so they are deleted.
                if (!generateSignature) {
                    removeResidualSignatureFileAndKey(repoPath);
                }
                sink.deleteOldIndexFiles(groupFilesToDelete, repositoryService);

                log.info("Finished calculating Rpm metadata for '{}' in {} ms.", repoPath,
                        System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            log.error("An error occurred while calculating Rpm metadata for repository '{}': {}", repoPath,
                    e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("An error occurred while calculating Rpm metadata for repository '{}'", repoPath, e);
            }
        } finally {
            try {
                // The writer context owns an executor service that must be shut down whether or
                // not indexing succeeded. The wait for its tasks is capped at 60 seconds.
                rpmIndexerContext.getExecutorService().shutdown();
                rpmIndexerContext.getExecutorService().awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("Error occurred while waiting to the execution service termination", e);
            }
        }

    }

    /**
     * Bridges the library's writer interface to the addon. Each call looks up the InternalYumAddon
     * bean and forwards to the matching writeMetadata overload, so writing runs through the bean's
     * authentication handling.
     */
    private static class RpmMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {

        @Override
        public void write(Iterator<RpmMetadata> metadata, int metadataSize, MetadataSink sink,
                          RepoMetadataWriterContext context) {
            // Variant for metadata that has already been extracted.
            InternalContextHelper.get().getBean(InternalYumAddon.class)
                    .writeMetadata(metadata, metadataSize, sink, context);
        }

        @Override
        public void write(Iterator<RpmArtifact> artifacts, int artifactsSize, MetadataSink sink,
                          RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact>
                                  extractor) {
            // Variant that extracts metadata from artifacts while writing.
            InternalContextHelper.get().getBean(InternalYumAddon.class)
                    .writeMetadata(artifacts, artifactsSize, extractor, sink, context);
        }
    }

    /**
     * Saves the current authentication and restores it after the system-identity write, so the
     * callback does not leave the indexer thread running as system.
     */
    @Override
    public void writeMetadata(Iterator<RpmMetadata> metadata, int metadataSize, MetadataSink sink,
                              RepoMetadataWriterContext context) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();

        try {
            writeMetadataAsSystem(metadata, metadataSize, sink, context);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }
    }

    /**
     * Same save-and-restore wrapper for the artifact-plus-extractor path.
     */
    @Override
    public void writeMetadata(Iterator<RpmArtifact> artifacts, int artifactsSize,
                              PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor, MetadataSink sink,
                              RepoMetadataWriterContext context) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        try {
            writeMetadataAsSystem(artifacts, artifactsSize, extractor, sink, context);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }
    }

    /**
     * The sink must be an RpmRepoMetadataSink, since it is cast without a check. Output is written
     * to temporary repodata, moved to its final place, and then older indices are removed. The
     * temporary data is deleted in finally on every outcome.
     */
    private void writeMetadataAsSystem(Iterator<RpmArtifact> artifacts, int artifactsSize,
                                       PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                                       MetadataSink sink,
                                       RepoMetadataWriterContext context) {

        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
        RpmRepoMetadataSink rpmRepoMetadataSink = (RpmRepoMetadataSink) sink;
        RepoPath repoPath = rpmRepoMetadataSink.getRootRepoDir();
        try {
            log.debug("Started writing yum metadata for '{}'", repoPath);
            long start = System.currentTimeMillis();

            YumRepoMetadataWriter writer = new YumRepoMetadataWriter();
            // When a modules.yaml exists under repodata, the newest one is passed along so that
            // module data is written with the package metadata.
            Optional<ItemInfo> modulesItemInfo = getModulesInfo(rpmRepoMetadataSink);
            if(modulesItemInfo.isPresent()){
                // The cast assumes the matched item is a file.
                FileInfo modules = (FileInfo)modulesItemInfo.get();
                ArtifactoryRpmArtifact modulesArtifact = new ArtifactoryRpmArtifact(InternalContextHelper.get(), modules);
                writer.writeWithModules(artifacts, artifactsSize, rpmRepoMetadataSink, context, extractor, modulesArtifact);
            } else {
                writer.write(artifacts, artifactsSize, rpmRepoMetadataSink, context, extractor);
            }
            // Moving comes before deleting old indices, so the repository always has one set of
            // repodata in place.
            rpmRepoMetadataSink.moveRepoDataToFinalDestination();
            rpmRepoMetadataSink.deleteOldIndices(context, repositoryService);
            log.debug("Finished writing yum metadata for '{}' in {} ms.", repoPath,
                    System.currentTimeMillis() - start);
        } catch (Exception e) {
            // Errors are logged and swallowed here, so the indexer sees no failure from the
            // writing step.
            log.error("An error occurred while saving YUM metadata for " + repoPath, e);
        } finally {
            rpmRepoMetadataSink.deleteTempRepoData();
        }
    }

    /**
     * Matches any child whose name ends with "modules.yaml", including prefixed names. Ties are
     * settled by the latest modification time, and an empty Optional means none was found.
     */
    private Optional<ItemInfo> getModulesInfo(RpmRepoMetadataSink sink) {
        List<ItemInfo> children = repositoryService.getChildren(sink.getRepodataDir());
        return children.stream()
                .filter(itemInfo -> itemInfo.getName().endsWith("modules.yaml"))
                .max(Comparator.comparingLong(ItemInfo::getLastModified));
    }

    /**
     * Same write, move and clean-up sequence as the artifact variant, but for already-extracted
     * metadata and without the modules.yaml check.
     */
    private void writeMetadataAsSystem(Iterator<RpmMetadata> metadata, int metadataSize,
                                       MetadataSink sink, RepoMetadataWriterContext context) {

        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
        RpmRepoMetadataSink rpmRepoMetadataSink = (RpmRepoMetadataSink) sink;
        RepoPath repoPath = rpmRepoMetadataSink.getRootRepoDir();
        try {
            log.debug("Started writing yum metadata for '{}'", repoPath);
            long start = System.currentTimeMillis();

            new RpmRepoMetadataWriter().write(metadata, metadataSize, rpmRepoMetadataSink, context);
            rpmRepoMetadataSink.moveRepoDataToFinalDestination();
            rpmRepoMetadataSink.deleteOldIndices(context, repositoryService);
            log.debug("Finished writing yum metadata for '{}' in {} ms.", repoPath,
                    System.currentTimeMillis() - start);
        } catch (Exception e) {
            log.error("An error occurred while saving YUM metadata for " + repoPath, e);
        } finally {
            rpmRepoMetadataSink.deleteTempRepoData();
        }
    }

    /**
     * Each file is checked for existence before undeploying it. An undeploy error is logged as a
     * warning and does not stop the other file from being handled.
     */
    private void removeResidualSignatureFileAndKey(RepoPath repodataParentPath) {
        log.debug("Checking if residual repomd.xml.asc and repomd.xml.key files should be purged");
        InternalArtifactoryContext context = InternalContextHelper.get();
        RepositoryService repoService = context.getRepositoryService();
        String repo = repodataParentPath.getRepoKey();
        RepoPath repomdkey = RepoPathFactory.create(repo, repodataParentPath.getPath() + "/repodata/repomd.xml.key");
        RepoPath repomdasc = RepoPathFactory.create(repo, repodataParentPath.getPath() + "/repodata/repomd.xml.asc");

        if (repoService.exists(repomdkey)) {
            BasicStatusHolder repomdKeyStatus = repoService.undeploy(repomdkey, false);
            if (repomdKeyStatus.isError()) {
                log.warn("Did not remove residual repomd.xml.key file '{}': {}", repomdkey,
                        repomdKeyStatus.getLastError().getMessage());
            }
            log.debug("purged outdated repomd.xml.key");
        }

        if (repoService.exists(repomdasc)) {
            BasicStatusHolder repomdAscStatus = repoService.undeploy(repomdasc, false);
            if (repomdAscStatus.isError()) {
                log.warn("Did not remove residual repomd.xml.asc file '{}': {}", repomdasc,
                        repomdAscStatus.getLastError().getMessage());
            }
            log.debug("purged outdated repomd.xml.asc");
        }

    }

    /**
     * Only children of the folder's repodata directory ending in ".sqlite.bz2" are removed.
     * Nothing happens when repodata does not exist, and each undeploy failure is logged at info
     * level before moving on.
     */
    @Override
    public void removeResidualSqliteDbFiles(RepoPath yumRepoFolder) {
        InternalArtifactoryContext context = InternalContextHelper.get();
        RepositoryService repoService = context.getRepositoryService();
        RepoPath repoData = new RepoPathImpl(yumRepoFolder, "repodata");
        if (repoService.exists(repoData)) {
            List<String> repoDataChildrenNames = repoService.getChildrenNames(repoData);
            // The names are collected into a list before any undeploy starts, so removing files
            // does not affect the listing being iterated.
            Iterable<String> sqliteDbFiles =
                    repoDataChildrenNames.stream().filter(
                            (childName) -> childName.endsWith(".sqlite.bz2")).collect(Collectors.toList());
            for (String sqliteDbFile : sqliteDbFiles) {
                RepoPathImpl sqliteFileRepoPath = new RepoPathImpl(repoData, sqliteDbFile);
                log.info("Removing residual YUM metadata SQLite DB file '{}'.", sqliteFileRepoPath);
                BasicStatusHolder undeployStatus = repoService.undeploy(sqliteFileRepoPath, false);
                if (undeployStatus.isError()) {
                    log.info("Unable to remove residual YUM metadata SQLite DB file '{}': {}", sqliteFileRepoPath,
                            undeployStatus.getLastError().getMessage());
                }
            }
        }
    }

    /**
     * Runs the folder query, drops the unwanted results and returns the rest as an array for the
     * varargs path loop.
     */
    private RepoPath[] getCandidatesForCalculation(LocalRepoDescriptor repo) {
        log.debug("Searching for candidates for indexing");
        List<RepoPath> paths = Lists.newArrayList();
        AqlEagerResult<AqlItem> result = queryForIndexCandidates(repo);
        log.debug("Found {} possible candidates for Rpm calculation, will now filter them", result.getSize());
        filterIndexCandidates(paths, result);
        return paths.toArray(new RepoPath[paths.size()]);
    }

    /**
     * Selects folders in the given repo whose depth equals the repo's configured YUM root depth.
     * Only the fields needed to rebuild each folder's path are included.
     */
    private AqlEagerResult<AqlItem> queryForIndexCandidates(LocalRepoDescriptor repo) {

        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(repo.getKey()),
                        AqlApiItem.type().equal(AqlItemTypeEnum.folder.signature),
                        AqlApiItem.depth().equals(repo.getYumRootDepth())
                ))
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name(), AqlApiItem.type(),
                        AqlApiItem.depth());

        return aqlService.executeQueryEager(query);
    }

    /**
     * Drops any folder whose parent path starts with "_tmp_". A null path does not match, so the
     * folder is kept.
     */
    private void filterIndexCandidates(List<RepoPath> paths, AqlEagerResult<AqlItem> result) {
        result.getResults().stream().filter(aqlItem -> !StringUtils.startsWith(aqlItem.getPath(), "_tmp_")).forEach(
                aqlItem -> {
                    RepoPath itemRepoPath = getRepoPathForIndexFolder(aqlItem);
                    log.debug("Folder '{}' is a candidate for Rpm indexing", itemRepoPath.getPath());
                    paths.add(itemRepoPath);
                }
        );
    }

    /**
     * AQL reports the repository root as path "." and name ".", which maps to "". A top-level
     * folder has path "." with name "centos", which gives "centos". Otherwise the path and name
     * are joined, so "a/b" and "c" give "a/b/c".
     */
    private RepoPath getRepoPathForIndexFolder(AqlItem aqlItem) {
        String aqlItemPath = aqlItem.getPath();
        String aqlItemName = aqlItem.getName();
        String path;
        if (StringUtils.equals(aqlItemPath, ".") && StringUtils.equals(aqlItemName, ".")) {
            path = "";
        } else if (StringUtils.equals(aqlItemPath, ".")) {
            path = aqlItemName;
        } else {
            path = aqlItemPath + "/" + aqlItemName;
        }

        return InternalRepoPathFactory.create(aqlItem.getRepo(), path);
    }


    /**
     * Looks up this addon's bean from the context, so calls that use it go through the container's
     * bean instead of a direct call on this instance.
     */
    private InternalYumAddon getTxMe() {
        return InternalContextHelper.get().getBean(InternalYumAddon.class);
    }

    /**
     * Marks this as a real implementation of the addon rather than the default one.
     */
    @Override
    public boolean isDefault() {
        return false;
    }
}
