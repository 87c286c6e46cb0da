/*
 * Provides Conan support for a repository: it reads recipe and package details from conanfile.py
 * and conaninfo.txt, counts packages with an AQL query and keeps two kinds of index up to date.
 * Per-folder metadata indexing wraps events in ConanMetadataCalculationWorkItem objects and
 * dispatches them through the ConanService bean fetched from the context, not through this
 * instance. When dispatched, the events of identical work items are gathered and run through a
 * ConanMetadataIndexer. The repository-wide .conan/packages.ref.json index is either rebuilt from
 * every index.json found, or patched by adding and removing recipe references. A cached
 * V2-readiness flag is read from stored config, and a migration job is started on context creation
 * while that flag is false.
 */
package org.talleto.addon.conan.service;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.common.repomd.v2.ArtifactoryRepoWorkContext;
import org.talleto.addon.conan.indexer.ConanIncrementalIndexWorkItem;
import org.talleto.addon.conan.indexer.ConanIndexWorkItem;
import org.talleto.addon.conan.indexer.ConanMetadataCalculationWorkItem;
import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.addon.conan.migration.ConanV2CalculationFatalException;
import org.talleto.addon.conan.migration.ConanV2CalculationWorkItem;
import org.talleto.addon.conan.migration.ConanV2MigrationJob;
import org.talleto.addon.conan.migration.ConanV2MigrationJobDelegate;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.RealRepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.util.CollectionUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanRecipeReference;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;
import org.jalrenor.repomd.conan.index.ConanFileParser;
import org.jalrenor.repomd.conan.index.ConanInfoParser;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanPackagesIndexHelper;
import org.jalrenor.repomd.conan.index.ConanRecipeMetadata;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.search.ConanIndex;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.jalrenor.repomd.conan.v2.index.ConanMetadataIndexer;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to handle Conan related operations.
 */
@Slf4j
@Service
@Reloadable(beanClass = ConanService.class, initAfter = InternalRepositoryService.class)
public class ConanServiceImpl implements ConanService {
    /**
     * Config key; any non-blank value stored under it makes verifyConanV2State report the V2
     * migration as done.
     */
    public static final String CONAN_V2_MIGRATION = "artifactory.migration.conan.v2";
    /**
     * These full names are compared against "conan.settings." plus the raw setting key in
     * addSetting.
     */
    private static final String COMPILER = "conan.settings.compiler";
    private static final String COMPILER_VERSION = "conan.settings.compiler.version";
    private static final String COMPILER_RUNTIME = "conan.settings.compiler.runtime";

    /**
     * Once set to true it is never read from config again, because verifyConanV2State returns
     * early.
     */
    private boolean conanV2Ready = false;

    private RepoService repoService;
    /**
     * Never injected on its own; setRepoService builds it from the same RepoService.
     */
    private ConanPackagesIndexHelper indexHelper;
    private InternalRepositoryService internalRepositoryService;
    private AqlService aqlService;
    private TaskService taskService;
    private ConfigsService configsService;

    /**
     * If the config read fails here, the flag stays false, so onContextCreated would start the
     * migration job.
     */
    public void init() {
        verifyConanV2State();
    }

    public void onContextCreated() {
        // startConanV2MigrationJob also checks for an active job of the same type, so repeated
        // calls do not stack jobs.
        if (!conanV2Ready) {
            startConanV2MigrationJob();
        }
    }

    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        // Re-checks only while not yet ready, so a migration status written after startup is
        // picked up on reload.
        verifyConanV2State();
    }

    @Override
    public boolean isConanV2Ready() {
        return conanV2Ready;
    }

    @Override
    public boolean isConanReferenceFolder(@NonNull RepoPath repoPath) {
        // A folder is a Conan reference if it contains export/conanfile.py file
        RepoPath conanFile = InternalRepoPathFactory.create(repoPath, "export/conanfile.py");
        // Existence is checked with the repo key and the path of the child built under repoPath.
        return repoService.exists(repoPath.getRepoKey(), conanFile.getPath());
    }

    @Override
    public boolean isConanPackageFolder(@NonNull RepoPath repoPath) {
        // A folder is a Conan package if it contains conaninfo.txt file
        RepoPath conanInfo = InternalRepoPathFactory.create(repoPath, "conaninfo.txt");
        return repoService.exists(repoPath.getRepoKey(), conanInfo.getPath());
    }

    @Override
    @NonNull
    public ConanRecipeInfo getRecipeInfo(@NonNull RepoPath repoPath) {
        // Normalises any path inside a recipe to its conanfile.py path, so callers may pass a
        // deeper folder.
        RepoPath conanFilePath = getConanFilePath(repoPath);
        try (InputStream in = internalRepositoryService.getResourceStreamHandle(conanFilePath).getInputStream()) {
            // Thrown inside the try but not caught by the IOException handler, so it reaches the
            // caller unwrapped.
            if (in == null) {
                throw new IllegalArgumentException("Conan recipe file does not exist: " + conanFilePath);
            }
            // Name, version, user, channel and reference come from the file path; author, url and
            // license come from parsing the file content.
            ConanRecipeReference recipeReference = ConanRecipeReference.fromPath(conanFilePath.getPath());
            String content = IOUtils.toString(in, StandardCharsets.UTF_8);
            ConanRecipeMetadata recipeMetadata = ConanFileParser.parseMetadata(content);
            return ConanRecipeInfo.builder()
                    .name(recipeReference.getName())
                    .version(recipeReference.getVersion())
                    .user(recipeReference.getUser())
                    .channel(recipeReference.getChannel())
                    .reference(recipeReference.toString())
                    .author(recipeMetadata.getAuthor())
                    .url(recipeMetadata.getUrl())
                    .license(recipeMetadata.getLicense())
                    .create();
        } catch (IOException e) {
            // I/O failures while opening, reading or closing the stream are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private RepoPath getConanFilePath(RepoPath repoPath) {
        // Only the first five segments are used, e.g. "a/b/c/d/e/f" passes "a","b","c","d","e";
        // "a/b/c" gives three parts and is rejected.
        String[] parts = repoPath.getPath().split("/");
        //an early stop check to make sure we have the correct part of the fully qualified reference path
        if (parts.length < 5) {
            throw new IllegalArgumentException("Invalid conan recipe path - too short: " + repoPath);
        }
        String conanFilePath = ConanPaths.getConanFilePath(parts[0], parts[1], parts[2], parts[3], parts[4]);
        return InternalRepoPathFactory.create(repoPath.getRepoKey(), conanFilePath);
    }

    @Override
    @NonNull
    public ConanPackageInfo getPackageInfo(@NonNull RepoPath repoPath) {
        // Unlike the recipe lookup, conaninfo.txt is expected directly inside the given folder,
        // with no path normalisation.
        RepoPath conanInfoPath = InternalRepoPathFactory.create(repoPath, "conaninfo.txt");
        try (InputStream in = internalRepositoryService.getResourceStreamHandle(conanInfoPath).getInputStream()) {
            if (in == null) {
                throw new IllegalArgumentException("Conan info file does not exist: " + conanInfoPath);
            }
            String content = IOUtils.toString(in, StandardCharsets.UTF_8);
            ConanPackageMetadata packageMetadata = ConanInfoParser.parseMetadata(content);
            // The search-results wrapper supplies the options, full requires and flat settings map
            // used below.
            SearchResultsPackageMetadata searchResults = new SearchResultsPackageMetadata(packageMetadata);
            ConanPackageInfo.Builder packageInfoBuilder = ConanPackageInfo.builder()
                    .options(searchResults.getOptions())
                    .requires(searchResults.getFullRequires());
            addSettings(packageInfoBuilder, searchResults.getSettings());
            return packageInfoBuilder.create();
        } catch (IOException | ConanInfoException e) {
            // Parse and I/O failures are logged with the message only, then wrapped; a missing
            // file bypasses this via IllegalArgumentException.
            log.error("Unable to extract Conan information for {}: Error: {}", conanInfoPath, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void addSettings(ConanPackageInfo.Builder packageInfoBuilder, Map<String, String> settings) {
        // Each entry is routed separately, so known settings fill dedicated fields and the rest go
        // to the generic map.
        settings.forEach((key, value) -> addSetting(packageInfoBuilder, key, value));
    }

    private void addSetting(ConanPackageInfo.Builder packageInfoBuilder, String key, String value) {
        // Prefixing lets raw keys match the full constant names, e.g. "compiler.version" becomes
        // "conan.settings.compiler.version" and sets compilerVersion, while "cppstd" falls to
        // default and is stored under its unprefixed key.
        switch ("conan.settings." + key) {
            case "conan.settings.os" -> packageInfoBuilder.os(value);
            case "conan.settings.arch" -> packageInfoBuilder.arch(value);
            case "conan.settings.build_type" -> packageInfoBuilder.buildType(value);
            case COMPILER -> packageInfoBuilder.compiler(value);
            case COMPILER_VERSION -> packageInfoBuilder.compilerVersion(value);
            case COMPILER_RUNTIME -> packageInfoBuilder.compilerRuntime(value);
            default -> packageInfoBuilder.setting(key, value);
        }
    }

    @Override
    public int countPackages(@NonNull RepoPath repoPath) {
        AqlApiItem query = AqlApiItem.create()
                .filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(repoPath.getRepoKey()),
                        AqlApiItem.path().matches(repoPath.getPath() + "/*"),
                        AqlApiItem.name().equal("conaninfo.txt")
                ));

        // The eager query loads every matching row, and the count is the size of that result.
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        return result.getSize();
    }


    @Override
    public void sendEventForCalculation(ConanIndexEvent conanIndexEvent, RepoPath indexFolder) {
        // The index folder becomes the work item path, which later sets the work context and the
        // repo whose config is checked.
        ConanMetadataCalculationWorkItem conanWorkItem = new ConanMetadataCalculationWorkItem(indexFolder, conanIndexEvent);
        // Called on the bean from the context rather than on this, so any behaviour the container
        // adds to calculateConanMetadataAsync applies.
        getTransactionalMe().calculateConanMetadataAsync(conanWorkItem);
    }

    @Override
    public void calculateConanMetadataAsync(ConanMetadataCalculationWorkItem conanCalculationWorkItem) {
        log.debug("Async Conan index calculation for {}", conanCalculationWorkItem.getPath());

        List<ConanIndexEvent> indexEvents = new ArrayList<>();
        // Events are gathered from all identical work items batched together; items of any other
        // type are skipped.
        conanCalculationWorkItem.getIdenticalWorkItems().stream().filter(ConanMetadataCalculationWorkItem.class::isInstance).map(ConanMetadataCalculationWorkItem.class::cast)
                .forEach(item -> indexEvents.add(item.getIndexEvent()));

        RepoPath indexFolder = conanCalculationWorkItem.getPath();
        String repoKey = indexFolder.getRepoKey();
        RealRepoConfig repoConfig = internalRepositoryService.repoConfigByKey(repoKey);
        // No config for the repo key means nothing is indexed and no error is raised.
        if (repoConfig == null) {
            log.debug("Local Conan repository {} doesn't exists, no index calculation will be made", repoKey);
            return;
        }

        indexRepoEvents(indexFolder, indexEvents);
    }

    @VisibleForTesting
    void indexRepoEvents(RepoPath indexFolderPath, List<ConanIndexEvent> indexEvents) {
        // Verify the list size before calling the indexer to fail fast
        if (CollectionUtils.isNullOrEmpty(indexEvents)) {
            log.debug("No Conan index events to calculate for {}", indexFolderPath);
            return;
        }
        // The context is scoped to the repo key and the index folder path.
        RepoWorkContext repo = getConanWorkContextRepo(indexFolderPath);
        log.debug("Starting Conan index calculation for {}", indexFolderPath);
        // A new indexer is made per call, and the events are passed in the order they were
        // collected.
        new ConanMetadataIndexer(repoService).index(repo, indexEvents.toArray(ConanIndexEvent[]::new));
        log.debug("Conan index calculation for {} finished successfully", indexFolderPath);
    }

    @VisibleForTesting
    RepoWorkContext getConanWorkContextRepo(RepoPath indexFolderPath) {
        return new ArtifactoryRepoWorkContext(indexFolderPath.getRepoKey(), indexFolderPath.getPath());
    }

    @Override
    public void reindexRepoAsync(String repoKey) {
        // Declared outside the try so the finally block can close it even if streaming fails.
        AqlLazyResult aqlResult = null;
        try {
            aqlResult = getAllRepoIndexCandidateDirectories(repoKey);
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                    new AqlLazyObjectResultStreamer<>(aqlResult, FileInfoItemRow.class);
            FileInfoItemRow row;
            Map<String, List<String>> indexLocations = new HashMap<>();
            // Rows stream lazily; each folder path is grouped under its first four segments, e.g.
            // "a/b/c/d" and "a/b/c/d/e/f/g" both land under "a/b/c/d".
            while ((row = streamer.getRow()) != null) {
                RepoPath indexFolderRepoPath = row.getRepoPath();
                String path = indexFolderRepoPath.getPath();
                String currentPackageIdentifier = extractPackageIdentifier(path);
                indexLocations.computeIfAbsent(currentPackageIdentifier, k -> new ArrayList<>()).add(path);
            }
            // just to keep the last event to use it later on for sending the index completed event. A trick to bypass
            // the "Local variable should be effective final" limitation
            RepoPathContainer theLastRepoPath = new RepoPathContainer();
            // One Index event per identifier is sent; HashMap order decides which identifier ends
            // up as "last", so it is not a sorted last.
            indexLocations.forEach((packageIdentifier, pathsList) -> {
                log.trace("Creating a re-index event for package identifier '{}'", packageIdentifier);
                ConanIndexEvent event = new ConanIndexEvent.Index(packageIdentifier, pathsList);
                RepoPath previousRepoPath = RepoPathFactory.create(repoKey, packageIdentifier);
                sendEventForCalculation(event, previousRepoPath);
                theLastRepoPath.repoPath = previousRepoPath;
            });

            // theLastRepoPath.repoPath stays null when the repository is empty
            if (theLastRepoPath.repoPath != null) {
                // sending an index completed event for the last path available
                log.debug("Sending a re-index completed event for last package identifier {}",
                        theLastRepoPath.repoPath.toPath());
                // The completion event follows the same dispatch path and is sent only after every
                // Index event has been submitted.
                sendReindexCompletedEvent(theLastRepoPath.repoPath);
            } else {
                log.debug("Could not send a re-index completed event for repoKey: {}, repo seems to be empty", repoKey);
            }
        } finally {
            // Close failures are only logged, so they never replace an exception thrown from the
            // try body.
            try {
                if (aqlResult != null) {
                    aqlResult.close();
                }
            } catch (Exception e) {
                log.error("Error closing AutoCloseable: " + e.getMessage(), e);
            }
        }
    }

    @VisibleForTesting
    void sendReindexCompletedEvent(RepoPath repoPath) {
        // Carries no paths; it is sent for the given folder through the same bean as ordinary
        // index events.
        ConanMetadataCalculationWorkItem conanWorkItem = new ConanMetadataCalculationWorkItem(repoPath, new ConanIndexEvent.ReindexCompleted());
        getTransactionalMe().calculateConanMetadataAsync(conanWorkItem);
    }

    @VisibleForTesting
    AqlLazyResult<AqlItem> getAllRepoIndexCandidateDirectories(String repoKey) {
        //we create a AQL query request with an AQL criteria/filters
        //we instrument the search results via include method
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.type().equal(AqlItemTypeEnum.folder.signature),
                        AqlBase.or(AqlApiItem.depth().equal(4),
                                AqlApiItem.depth().equal(7))))
                .include(AqlApiItem.name(), AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.type(), AqlApiItem.depth());
        return aqlService.executeQueryLazy(query);
    }

    private ConanService getTransactionalMe() {
        // The bean is looked up on every call rather than cached.
        return ContextHelper.get().beanForType(ConanService.class);
    }

    @Override
    public boolean verifyConanV2State() {
        // A true value is final for this instance; later calls skip the config read.
        if (conanV2Ready) {
            return true;
        }
        try {
            String migrationStatus = configsService.getConfig(CONAN_V2_MIGRATION);
            // Any non-blank stored value counts as migrated; a blank or missing value leaves the
            // flag false.
            conanV2Ready = StringUtils.isNotBlank(migrationStatus);
        } catch (StorageException e) {
            // A storage failure keeps the previous value (false here), so callers see "not ready"
            // until a later reload or restart succeeds.
            log.warn("Failed to read Conan V2 migration status from DB, try reload or restart {}", e.getMessage());
            log.debug("Failed to read Conan V2 migration status from DB", e);
        }
        return conanV2Ready;
    }

    private void startConanV2MigrationJob() {
        // The task is built up front but started only when no ConanV2MigrationJob is active.
        Task conanMigrationJob = TaskUtils.createManualTask(ConanV2MigrationJob.class, 0L);
        List<Task> activeTasks = taskService.getActiveTasks(task -> task.getType().equals(ConanV2MigrationJob.class));
        if (CollectionUtils.isNullOrEmpty(activeTasks)) {
            taskService.startTask(conanMigrationJob, false);
        }
    }

    @Override
    public void migrateConanToV2(ConanV2CalculationWorkItem workItem) {
        ConanV2MigrationJobDelegate delegate = workItem.getDelegate();
        RepoPath packageRoot = workItem.getPackageRoot();
        try {
            // The batch counter rises before the attempt, while the total-done counter rises only
            // on success.
            delegate.incrementCurrentBatchCount();
            delegate.migrateConanPackage(packageRoot);
            delegate.incrementTotalDone();
        } catch (ConanV2CalculationFatalException e) {
            // Only fatal calculation exceptions are handled here; others propagate, but the
            // finally block still runs.
            delegate.handleExceptionDuringMigration(packageRoot, e);
            delegate.log().error("Failed to migrate Conan package of path '" + packageRoot + "'", e);
        } finally {
            // The task is always marked finished by its unique key, so the delegate's bookkeeping
            // completes even on failure.
            delegate.markTaskAsFinished(workItem.getUniqueKey());
        }
    }

    @Override
    public void executeIncrementalPackageIndex(ConanIncrementalIndexWorkItem event) {
        String repoKey = event.getRepoKey();

        // Every identical work item is expected to be an incremental index item, since each is
        // cast without a check.
        ConanIncrementalIndexWorkItem[] events = event.getIdenticalWorkItems().stream().map(ConanIncrementalIndexWorkItem.class::cast).toArray(ConanIncrementalIndexWorkItem[]::new);

        // The context covers the repo root, because the packages index is repo-wide.
        RepoWorkContext context = getConanWorkContextRepo(RepoPathFactory.create(repoKey));

        // Index reads and writes run as the system user inside the context.
        context.doAsSystem(() -> processIndexEvent(events, repoKey, context));
    }

    private void processIndexEvent(ConanIncrementalIndexWorkItem[] events, String repoKey, RepoWorkContext context) {
        // Without an existing index file, a full build runs first, and the batch is then applied
        // on top of it.
        if (!repoService.exists(repoKey, ".conan/packages.ref.json")) {
            log.debug("Index {} doesn't exist for repository: {}. Building it from the scratch", ".conan/packages.ref.json", repoKey);
            executeSyncPackagesIndex(new ConanIndexWorkItem(repoKey));
            log.debug("Running executeSyncPackagesIndex finished for repository: {}", repoKey);
        }
        log.debug("Incremental rebuilding package index for conan repo '{}'", repoKey);
        try {
            // The set read from the index is changed in place and written back only if needed.
            ConanIndex conanIndex = getIndexHelper().readPackagesIndex(context);
            SortedSet<String> packages = conanIndex.getPackages();
            boolean packagesUpdated = false;
            for (ConanIncrementalIndexWorkItem event : events) {
                boolean operationResult;
                if (event.isAdd()) {
                    // Paths are reduced to V1 recipe references, so different paths under the same
                    // recipe map to one entry.
                    operationResult = packages.add(ConanPaths.getRecipeReferenceV1(event.getPath()));
                } else {
                    operationResult = packages.remove(ConanPaths.getRecipeReferenceV1(event.getPath()));
                }
                // Accumulates whether any add or remove changed the set; an add of an existing
                // reference or a remove of an absent one changes nothing.
                packagesUpdated = packagesUpdated || operationResult;
            }
            if (packagesUpdated) {
                ConanIndex updatedConanIndex = new ConanIndex(packages);
                getIndexHelper().writePackagesIndex(context, updatedConanIndex);
            }
            // Logged at info level whether or not a write happened.
            log.info("conan '{}' was re-built for items.size {}", ".conan/packages.ref.json", events.length);
        } catch (IOException e) {
            // An IOException from reading or writing is logged, not rethrown, so the stored index
            // stays as it was.
            ExceptionLogUtils.debugOrError(log, String.format("Failed to build conan packages index for repository: %s",
                    repoKey), e);
        }
    }

    @Override
    public void executeAsyncPackagesIndex(ConanIndexWorkItem workItem) {
        // Runs the same full build in the calling thread.
        executeSyncPackagesIndex(workItem);
    }

    @Override
    public void executeSyncPackagesIndex(ConanIndexWorkItem workItem) {
        String repoKey = workItem.getRepoKey();
        RepoPath indexRepoPath = RepoPathFactory.create(repoKey, ".conan/packages.ref.json");
        // Built from the index file path, but buildPackagesIndex uses only the repo key from it.
        RepoWorkContext workContext = getConanWorkContextRepo(indexRepoPath);
        // The index is computed from scratch and replaces the stored one; nothing is merged.
        ConanIndex packagesIndex = buildPackagesIndex(workContext);
        try {
            indexHelper.writePackagesIndex(workContext, packagesIndex);
        } catch (IOException e) {
            log.error("Failed to build conan packages index: {}", e.getMessage());
            log.debug("Failed to build conan packages index", e);
        }
        log.debug("conan {} was built for repository: {}", ".conan/packages.ref.json", repoKey);
    }

    @NonNull
    @VisibleForTesting
    ConanIndex buildPackagesIndex(RepoWorkContext workContext) {
        // A one-slot array lets the lambda assign the result; the empty list stays if the lambda
        // never assigns.
        Iterable<Artifact>[] artifacts = new Iterable[]{List.of()};
        // Searches the repo for files named index.json, running as the system user.
        workContext.doAsSystem(() -> artifacts[0] = repoService.finder().findArtifacts(workContext.getRepoKey(), "index.json", 5, null));

        // The TreeSet sorts and de-duplicates, so several index.json files under one recipe give a
        // single reference.
        SortedSet<String> result = new TreeSet<>();
        for (Artifact artifact : artifacts[0]) {
            String path = artifact.getPath();
            result.add(ConanPaths.getRecipeReferenceV1(path));
        }
        log.trace("Search results for repository:{} are: {}", workContext.getRepoKey(), result);
        return new ConanIndex(result);
    }

    @Autowired
    public void setRepoService(RepoService repoService) {
        this.repoService = repoService;
        // The helper is rebuilt whenever the service is set, so it always wraps the current
        // RepoService.
        this.indexHelper = new ConanPackagesIndexHelper(repoService);
    }

    @Autowired
    public void setInternalRepositoryService(InternalRepositoryService internalRepositoryService) {
        this.internalRepositoryService = internalRepositoryService;
    }

    @Autowired
    public void setAqlService(AqlService aqlService) {
        this.aqlService = aqlService;
    }

    @Autowired
    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    @Autowired
    public void setConfigsService(ConfigsService configsService) {
        this.configsService = configsService;
    }

    /**
     * Generates the root folder path for an index candidate based on the original path
     * in the repo.
     *
     * @param path the real package path (not the conan reference path)
     * @return the package identifier for the given path
     */
    @VisibleForTesting
    @NonNull
    String extractPackageIdentifier(@NonNull String path) {
        // For "a/b/c/d/e/f" the fourth '/' is at index 7, which yields "a/b/c/d"; fewer than four
        // slashes gives -1 and the whole path is returned.
        int theEndOfTheCommonPath = StringUtils.ordinalIndexOf(path, "/", 4);

        // theEndOfTheCommonPath is the index of the fourth '/', which is excluded from the identifier
        if (theEndOfTheCommonPath > 0) {
            return StringUtils.substring(path, 0, theEndOfTheCommonPath);
        } else {
            return path;
        }
    }

    @VisibleForTesting
    ConanPackagesIndexHelper getIndexHelper() {
        // processIndexEvent reads the helper through this accessor, while executeSyncPackagesIndex
        // uses the field directly.
        return indexHelper;
    }

    // A Wrapper class to assist with moving values between lambda functions (needed as final)
    private static class RepoPathContainer {
        /**
         * Each assignment overwrites the last, so after the forEach it holds the path of the final
         * map entry, or null if there were none.
         */
        private RepoPath repoPath;
    }

}
