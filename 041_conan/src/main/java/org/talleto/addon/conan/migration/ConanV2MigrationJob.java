/*
 * Migrates Conan repositories from the V1 folder layout to the V2 layout, which adds a default
 * revision folder "0" for recipes and packages. Batches of conanfile.py files at depth 6 are
 * fetched in item-id order and filtered to local or federated Conan repos. Each one is handed to
 * the Conan service as a work item that carries this job as its delegate. migrateConanPackage,
 * reached through the delegate interface, moves the export and package folders in one transaction
 * and then removes the emptied V1 package folder. Failures collected in fatalErrors trigger one
 * retry pass; on success a configs table entry marks the migration finalized. The counters and the
 * error list are shared between the submitting loop and the delegate callbacks.
 */
package org.talleto.addon.conan.migration;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.model.LocalConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.jobs.migration.MigrationJobBase;
import org.talleto.version.ArtifactoryServiceVersion;
import org.talleto.version.ArtifactoryServiceVersionProvider;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JobCommand(jobName = JobName.CONAN_V2_MIGRATION,
        singleton = true,
        manualUser = TaskUser.SYSTEM,
        description = "Conan V2 migration Job")
public class ConanV2MigrationJob extends MigrationJobBase implements ConanV2MigrationJobDelegate {
    /**
     * Two loggers are kept: log for general server output and migrationLog for the migration's own
     * trail. Key messages go to both, and log() hands migrationLog to delegate callers.
     */
    private static final Logger log = LoggerFactory.getLogger(ConanV2MigrationJobDelegate.class);
    private static final Logger migrationLog = LoggerFactory.getLogger(ConanV2MigrationJob.class);
    private static final String JOB_NAME = "Conan V2 Migration";
    /**
     * Depth of a V1 conanfile.py, as in a/b/c/d/export/conanfile.py. Package id folders such as
     * a/b/c/d/package/pid sit at the same depth, so both queries use this value.
     */
    private static final int DEPTH_OF_CONAN_V1_CONANFILE= 6;
    /**
     * Count of V1-layout artifacts, set by refreshCounter during init and not recomputed. It is
     * the denominator in progress and summary logs and the comparison value for the retry suffix
     * in markCompletion.
     */
    private int v1CoordinatesInReposCount = 0;
    /**
     * Incremented through the delegate's incrementTotalDone and reset to zero at the start of
     * retry.
     */
    protected final AtomicInteger totalMovesDone = new AtomicInteger(0);
    /**
     * Handed to the base class through currentBatchCount() and incremented through the delegate.
     */
    private final AtomicInteger currentBatchCount = new AtomicInteger(0);
    /**
     * Holds one text entry per failed package root, added by handleExceptionDuringMigration. Any
     * entry makes hasErrors true, sends runMigration into retry and ends up in the dumped failure
     * list.
     */
    protected final List<String> fatalErrors = new ArrayList<>();

    @Override
    protected boolean jobEnabled() {
        return ConstantValues.conanV2MigrationJobEnabled.getBoolean();
    }

    @Override
    protected ArtifactoryServiceVersion getMinimalVersion() {
        return ArtifactoryServiceVersionProvider.v690m001.get();
    }

    @Override
    protected String jobName() {
        return JOB_NAME;
    }

    @Override
    protected AtomicInteger currentBatchCount() {
        return currentBatchCount;
    }

    @Override
    protected String workQueueCallbackName() {
        return JOB_NAME;
    }

    @Override
    protected void logProgress() {
        // The second figure is the V1 artifact count fixed at init rather than a count of package
        // roots, so the ratio is only approximate.
        migrationLog.info("Conan V2 migration state: {}/{} (approx.) packages were handled.", totalMovesDone.get(), v1CoordinatesInReposCount);
    }

    @Override
    protected void initParams(JobExecutionContext callbackContext) {
        //NOOP
    }


    /**
     * Runs the main pass, then the hook, then waits for every submitted task before checking
     * errors, since failures reach fatalErrors only through delegate callbacks. Errors lead to a
     * single retry pass; otherwise the migration is finalized.
     */
    protected void runMigration() {
        migrationLoop();
        additionalSteps();

        waitForSubmittedTasks();
        if (hasErrors()) {
            retry();
        } else {
            markCompletion();
        }
    }

    /**
     * Handles one batch and returns true only when the filtered batch is non-empty. Each root is
     * marked submitted under the work item's unique key before it is handed to the Conan service,
     * and every submission sits between pauseOrBreakIfNeeded and waitBetweenBatchesIfNeeded.
     */
    protected boolean migrationLogic() {
        boolean tasksWereSubmitted = false;
        List<FileInfo> conanPackageRoots = getConanPackageRoots();
        if (CollectionUtils.isNotEmpty(conanPackageRoots)) {
            tasksWereSubmitted = true;
        }

        conanPackageRoots.forEach(packageRoot -> {
            pauseOrBreakIfNeeded();
            ConanV2CalculationWorkItem workItem = new ConanV2CalculationWorkItem(packageRoot, this);
            markTaskAsSubmitted(workItem.getUniqueKey());
            conanService().migrateConanToV2(workItem);
            waitBetweenBatchesIfNeeded();
        });
        return tasksWereSubmitted;
    }

    /**
     * Runs after the main loop and before the wait for tasks. It is empty here and protected, so a
     * subclass may override it.
     */
    protected void additionalSteps() {
        //NOOP
    }

    /**
     * Checks in this order: already finalized gives false; no V1 artifacts (or a failed count
     * query) tries finalization and gives false; a disabled job gives false with the pending count
     * logged; otherwise true. The count is taken before the enabled check, which lets the disabled
     * message report it.
     */
    protected boolean init() {
        if (conanService().verifyConanV2State()) {
            migrationLog.info("Conan v2 migration already set by previous run of this job, aborting.");
            return false;
        }

        if (!refreshCounter()) {
            migrationLog.info("No Conan v1 path found in db - migration will not run, attempting finalization.");
            // With nothing left to migrate, only the configs table entry may still be missing, so
            // finalization is attempted here as well.
            finalizeMigrationIfNeeded();
            return false;
        }

        if (!jobEnabled()) {
            log.info("Conan v2 migration job is disabled and will not run, there are {} Conan v1 records in the database " +
                    "that should be migrated.", v1CoordinatesInReposCount);
            return false;
        }

        String msg = "Conan v1 records exist in Conan repositories - starting migration job to v2 layout.";
        migrationLog.info(msg);
        log.info(msg);
        return true;
    }

    /**
     * Stores the V1 count and returns true only when it is positive. A SQLException is logged and
     * reported as false, which init treats like an empty database.
     */
    private boolean refreshCounter() {
        try {
            this.v1CoordinatesInReposCount = nodesDao().getConanV1LayoutArtifactCount();
        } catch (SQLException e) {
            migrationLog.error("Can't get a count of Conan package roots entries in nodes table", e);
            return false;
        }
        return v1CoordinatesInReposCount > 0;
    }

    /**
     * Returns the next batch restricted to local or federated Conan repos; the result can be empty
     * even when more rows remain beyond this batch.
     */
    protected List<FileInfo> getConanPackageRoots() {
        List<FileInfo> conanRootsNeededToBeMigrated = queryDbForNextBatchOfConanFiles();
        // markLastNodeId is given the batch before filtering, so files in non-Conan repos still
        // count toward it.
        markLastNodeId(conanRootsNeededToBeMigrated, migrationLog);
        return conanRootsNeededToBeMigrated.stream()
                .filter(fileInfo -> isConanLocalRepo(fileInfo.getRepoKey()))
                .collect(Collectors.toList());
    }

    /**
     * A null config counts as not Conan; a repo passes only when its package type is Conan.
     */
    private boolean isConanLocalRepo(String repoKey) {
        log.debug("Checking if '{}' is a Conan repo", repoKey);
        LocalConfig localConfig = repoService().localOrFederatedRepoConfigByKey(repoKey);
        return localConfig != null && RepoType.Conan.equals(localConfig.getPackageType());
    }

    /**
     * Keyset paging: conanfile.py files at depth 6 whose item id is above lastEntityId, ascending
     * by id, at most queryLimit rows.
     */
    private List<FileInfo> queryDbForNextBatchOfConanFiles() {
        AqlApiItem query = AqlApiItem.create()
                .filter(AqlBase.and(
                        AqlApiItem.depth().equals(DEPTH_OF_CONAN_V1_CONANFILE),
                        AqlApiItem.type().equal(AqlItemTypeEnum.file.signature),
                        AqlApiItem.name().equal("conanfile.py"),
                        AqlApiItem.itemId().greater(lastEntityId)
                ))
                .addSortElement(AqlApiItem.itemId()).asc()
                .limit(queryLimit);
        // Null results are dropped before conversion to FileInfo.
        return aqlService().executeQueryEager(query).getResults().stream()
                .filter(Objects::nonNull)
                .map(AqlConverts.toFileInfo)
                .collect(Collectors.toList());
    }

    /**
     * Second and last pass: fatalErrors and totalMovesDone are reset first, so only this pass's
     * failures decide the outcome.
     */
    protected void retry() {
        migrationLog.warn("Conan V2 migration job determined it's done going over all db rows but has also detected " +
                "there are still package roots not migrated into V2 layout - it will attempt a second pass over these values.");
        fatalErrors.clear();
        totalMovesDone.getAndSet(0);
        migrationLoop();
        finalStepsForRetry();
    }

    /**
     * Unlike runMigration, errors here end in finishedWithErrors instead of another retry.
     */
    private void finalStepsForRetry() {
        waitForSubmittedTasks();

        if (hasErrors()) {
            finishedWithErrors();
        } else {
            markCompletion();
        }
    }

    /**
     * Success reports totalMovesDone and appends " (including retries)" when it exceeds the
     * initial count; for example, 12 done against 10 counted takes the suffix, while 10 or fewer
     * ends the sentence with a period. A failed finalization logs an error to both loggers.
     */
    protected void markCompletion() {
        migrationLog.info("Conan V2 migration job has finished, going into finalization step.");
        if (finalizeMigrationIfNeeded()) {
            String finalizeMsg = "Conan V2 migration job has finished successfully. {} package roots entries were moves to V2 layout";
            finalizeMsg += (totalMovesDone.get() > v1CoordinatesInReposCount) ? " (including retries)" : ".";
            migrationLog.info(finalizeMsg, totalMovesDone.get());
            log.info(finalizeMsg, totalMovesDone.get());
        } else {
            String err = "Failed to finalize the Conan V2 migration process, re-running this job (by restarting this node) may be required.";
            log.error(err);
            migrationLog.error(err);
        }
    }

    @Override
    protected boolean stateOk() {
        // Reports a healthy state while no fatal error has been recorded.
        return !hasErrors();
    }

    protected boolean hasErrors() {
        return CollectionUtils.isNotEmpty(fatalErrors);
    }

    /**
     * Zero recorded errors gives a generic message and returns early. With, for example, 3 errors
     * and 40 counted artifacts, it logs "3 errors (out of 40 ...)", writes the failure list to a
     * time-stamped file in the etc directory and logs the list itself. A failed file write only
     * warns, so the list still reaches migrationLog.
     */
    protected void finishedWithErrors() {
        int fatalNodeErrors = fatalErrors.size();
        if (fatalNodeErrors == 0) {
            String unspecified = "The Conan V2 migration job has finished with unspecified errors which might be deduced " +
                    "from this run's log. To mitigate this it may be enough to re-run the migration (by restarting this node), " +
                    "if a second run fails please contact JFrog support with the migration log.";
            log.error(unspecified);
            migrationLog.error(unspecified);
            return;
        }

        String errMsg = "The Conan V2 migration job has finished with {} errors (out of {} total Conan package roots " +
                "entries that needed conversion), it will continue to run on each restart until you resolve the errors.\n";
        log.error(errMsg, fatalNodeErrors, v1CoordinatesInReposCount);
        migrationLog.error(errMsg, fatalNodeErrors, v1CoordinatesInReposCount);

        StringBuilder listBuilder = new StringBuilder();
        listBuilder.append("Conan package roots that failed conversion:\n-----------------------------\n");
        fatalErrors.forEach(error -> listBuilder.append(error).append("\n"));
        String list = listBuilder.toString();

        try {
            // The millisecond timestamp in the name gives each run's dump its own file.
            File dumpFile = new File(ArtifactoryHome.get().getEtcDir(), "conan_v2_migration_badPackagesIds-" + System.currentTimeMillis() + ".list");
            FileUtils.write(dumpFile, list);
            String logMsg = "The failed packages ids list has been written to {} for convenience.";
            log.error(logMsg, dumpFile.getAbsolutePath());
            migrationLog.error(logMsg, dumpFile.getAbsolutePath());
        } catch (IOException e) {
            String err = "Failed to write failed packages ids list to etc folder: ";
            log.warn("{} {}", err, e.getMessage());
            migrationLog.warn(err, e);
        }

        migrationLog.error("Failures: {}", list);
    }

    /**
     * Returns true when the V2 state is already present. Otherwise it writes the configs entry and
     * takes ok from re-verifying it, then waits for the cluster upgrade and triggers a config
     * reload regardless of that result. Any exception, including the RuntimeException from the
     * configs update, yields false.
     */
    private boolean finalizeMigrationIfNeeded() {
        boolean ok;
        try {
            if (conanService().verifyConanV2State()) {
                migrationLog.info("Skipping Conan V2 migration finalization (db config table entry addition) - database " +
                        "is already in correct state.");
                ok = true;
            } else {
                updateConfigsTableForMigrationFinalized();
                ok = conanService().verifyConanV2State();

                waitForClusterUpgrade();
                triggerConfigReload();
            }
        } catch (Exception e) {
            String err = "Failed to finalize Conan V2 migration: ";
            log.error("{} {}", err, e.getMessage());
            migrationLog.error(err, e);
            ok = false;
        }
        return ok;
    }

    /**
     * A StorageException on insert is not fatal by itself. After a 2-second pause the entry is
     * read back, and only a blank or missing value raises a RuntimeException; a present value
     * counts as already written.
     */
    private void updateConfigsTableForMigrationFinalized() {
        try {
            configsService().addConfig("artifactory.migration.conan.v2", Boolean.toString(true), System.currentTimeMillis());
            migrationLog.info("Successfully updated DB configs table for migration finalized.");
        } catch (StorageException e) {
            migrationLog.warn("Couldn't update config table in DB for migration finalized, retrying reading from DB");
            pause();
            String migrationStatus = configsService().getConfig("artifactory.migration.conan.v2");
            if (!StringUtils.isNotBlank(migrationStatus)) {
                throw new RuntimeException("Failed to create/load config table entry for migration finalized", e);
            }
            migrationLog.info("DB configs table already update for migration finalized, finishing.");
        }
    }

    /**
     * An interruption is rethrown as a RuntimeException, which finalizeMigrationIfNeeded catches
     * and turns into false.
     */
    private void pause() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            throw new RuntimeException("Waiting got interrupted.", e);
        }
    }

    @Override
    public void incrementTotalDone() {
        this.totalMovesDone.incrementAndGet();
    }

    @Override
    public void incrementCurrentBatchCount() {
        this.currentBatchCount.incrementAndGet();
    }

    /**
     * Delegate callers log into the migration trail rather than the general logger.
     */
    @Override
    public Logger log() {
        return migrationLog;
    }

    /**
     * Stores only the path and the exception's message as text; the exception object and its stack
     * are not kept.
     */
    @Override
    public void handleExceptionDuringMigration(RepoPath packageRoot, Exception e) {
        String message = "package: " + packageRoot + " error: " + e.getMessage();
        fatalErrors.add(message);
    }

    /**
     * Runs doMigrate in one transaction and removes the emptied V1 package folder only after it
     * completes. Any exception becomes a ConanV2CalculationFatalException built from the caught
     * exception's message and cause, so an exception that is already fatal is rebuilt from its own
     * message and inner cause rather than nested.
     */
    @Override
    public void migrateConanPackage(RepoPath packageRoot) throws ConanV2CalculationFatalException {
        try {
            dbService().invokeInTransaction("ConanV2Migration.migratePackage." + packageRoot,
                () -> {
                    doMigrate(packageRoot);
                    return null;
                });

            // remove original folder if exists (after transaction completes)
            removePackageFolderIfExists(packageRoot);

        } catch (Exception e) {
            throw new ConanV2CalculationFatalException(e.getMessage(), e.getCause());
        }
    }

    /**
     * For root a/b/c/d/export/conanfile.py, the folder a/b/c/d/export moves to export under
     * a/b/c/d/0. Then each package folder a/b/c/d/package/pid found under a/b/c/d/package moves to
     * a/b/c/d/0/package/pid/0.
     */
    private void doMigrate(RepoPath packageRoot) throws ConanV2CalculationFatalException {
        // move package root's /export under folder to a new location to add the default rrev entry
        RepoPath exportFolder = validatePackageRootAndGetExportFolder(packageRoot);
        RepoPath recipeRevisionRoot = getRecipeRevisionRoot(exportFolder);
        moveFolderToTargetWithSuffix(exportFolder, recipeRevisionRoot, "export");

        // move package root's /package/pid/ under folder to a new location to add the default rrev entry
        RepoPath sourcePackageFolder = getPathWithExtraFolder(Objects.requireNonNull(recipeRevisionRoot.getParent()), "package");
        List<RepoPath> packagesUnderRoot = findPackagesUnderRoot(sourcePackageFolder);
        for (RepoPath sourcePackageRootPath : packagesUnderRoot) {
            RepoPath targetPackageRootPath = addDefaultRecipeRevisionToPath(sourcePackageRootPath);
            moveFolderToTargetWithSuffix(sourcePackageRootPath, targetPackageRootPath, "0");
        }
    }

    /**
     * A missing folder, or one still holding children, is only warned about, so after a partial
     * package move the folder stays in place. An undeploy error or any other exception is logged
     * and becomes fatal.
     */
    private void removePackageFolderIfExists(RepoPath packageRoot) throws ConanV2CalculationFatalException {
        RepoPath sourceFolder = getPackageFolderRepoPath(packageRoot);

        migrationLog.info("Removing original package folder '{}'", sourceFolder);
        try {
            if (!repoService().exists(sourceFolder)) {
                migrationLog.warn("Package folder at '{}' doesn't exists, nothing to remove.", sourceFolder);
                return;
            }
            if (repoService().hasChildren(sourceFolder)) {
                migrationLog.warn("Package folder at '{}' has children after migration, won't remove.", sourceFolder);
                return;
            }
            BasicStatusHolder statusHolder = repoService().undeploy(sourceFolder);
            if (statusHolder.isError()) {
                throw new StorageException(statusHolder.getLastError().getMessage(), statusHolder.getLastError().getException());
            }
        } catch (Exception e) {
            String msg = "Failed to remove package folder at " + sourceFolder;
            migrationLog.error(msg, e);
            throw new ConanV2CalculationFatalException(msg, e);
        }
    }

    /**
     * Goes from conanfile.py to the export folder and then to its parent, and appends package:
     * a/b/c/d/export/conanfile.py gives a/b/c/d/package.
     */
    private RepoPath getPackageFolderRepoPath(RepoPath packageRoot) {
        RepoPath exportFolder = Objects.requireNonNull(packageRoot.getParent());
        return getPathWithExtraFolder(Objects.requireNonNull(exportFolder.getParent()), "package");
    }

    /**
     * Splits a/b/c/d/package/pid into segments and inserts "0" at index 4, giving
     * a/b/c/d/0/package/pid. A path with fewer than four segments makes add throw
     * IndexOutOfBoundsException.
     */
    private RepoPath addDefaultRecipeRevisionToPath(RepoPath sourcePackageRootPath) {
        List<String> list = Lists.newArrayList(Splitter.on("/").split(sourcePackageRootPath.getPath()));
        // insert the default recipe revision folder after the first four path segments
        list.add(4, "0");
        return RepoPathFactory.create(sourcePackageRootPath.getRepoKey(), Joiner.on("/").join(list));
    }

    /**
     * Lists the package id folders directly inside the given package folder: folders at depth 6 in
     * the same repo whose parent path equals it. Only name, repo and path are included in the
     * results.
     */
    private List<RepoPath> findPackagesUnderRoot(RepoPath packageRoot) {
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.repo().equal(packageRoot.getRepoKey()),
                        AqlApiItem.depth().equals(DEPTH_OF_CONAN_V1_CONANFILE),
                        AqlApiItem.type().equal(AqlItemTypeEnum.folder.signature),
                        AqlApiItem.path().equal(packageRoot.getPath())
                ))
                .include(AqlApiItem.name(), AqlApiItem.repo(), AqlApiItem.path());
        return aqlService().executeQueryEager(query).getResults().stream()
                .filter(Objects::nonNull)
                .map(AqlConverts.toRepoPath)
                .collect(Collectors.toList());
    }

    /**
     * Replaces the export folder's name with "0": a/b/c/d/export gives a/b/c/d/0/, the default
     * recipe revision root.
     */
    private RepoPath getRecipeRevisionRoot(RepoPath exportFolder) {
        RepoPath exportParent = Objects.requireNonNull(exportFolder).getParent();
        String path = String.join("/", Objects.requireNonNull(exportParent).getPath(), "0") + "/";
        return RepoPathFactory.create(exportFolder.getRepoKey(), path);
    }

    /**
     * Rejects a root that is not named conanfile.py or has no parent by logging and throwing a
     * fatal exception. Otherwise it returns the parent as the export folder.
     */
    private RepoPath validatePackageRootAndGetExportFolder(RepoPath packageRoot) throws ConanV2CalculationFatalException {
        RepoPath exportFolder = packageRoot.getParent();
        if (!StringUtils.equals(packageRoot.getName(), "conanfile.py") || exportFolder == null) {
            String msg = "conanfile.py is not under an appropriate path";
            IllegalStateException e = new IllegalStateException(msg);
            migrationLog.error(msg, e);
            throw new ConanV2CalculationFatalException(msg, e);
        }
        return exportFolder;
    }

    /**
     * Moves sourceFolder to targetRootFolder/suffixFolder. A missing source is a warning and a
     * no-op. An existing targetRootFolder is first moved aside into .temp, so it no longer exists
     * when the move runs. A move error or any other exception is logged and rethrown as fatal.
     */
    private void moveFolderToTargetWithSuffix(RepoPath sourceFolder, RepoPath targetRootFolder, String suffixFolder) throws ConanV2CalculationFatalException {
        RepoPath targetFolder = getPathWithExtraFolder(targetRootFolder, suffixFolder);
        migrationLog.info("Moving '{}' folder to final location '{}'", sourceFolder, targetFolder);

        try {
            if (!repoService().exists(sourceFolder)) {
                migrationLog.warn("Source at '{}' doesn't exists, nothing to migrate.", sourceFolder);
                return;
            }
            if (repoService().exists(targetRootFolder)) {
                moveToTempLocationInNewTransaction(targetRootFolder);
            }

            MoveMultiStatusHolder status = repoService().move(sourceFolder, targetFolder, false, true, true);
            if (status.isError()) {
                throw new StorageException(status.getLastError().getMessage(), status.getLastError().getException());
            }
        } catch (Exception e) {
            String msg = "Failed to move '" + sourceFolder + "' to '" + targetFolder + "': " + e.getMessage();
            migrationLog.error(msg, e);
            throw new ConanV2CalculationFatalException(msg, e);
        }
    }

    /**
     * Keeps the original path below a .temp folder at the repo root and runs the move through a
     * separate invokeInTransaction call. A move error throws StorageException out of that call.
     */
    private void moveToTempLocationInNewTransaction(RepoPath originalTarget) {
        RepoPath tempRoot = RepoPathFactory.create(originalTarget.getRepoKey(), ".temp/");
        RepoPath tempTarget = getPathWithExtraFolder(tempRoot, originalTarget.getPath());
        migrationLog.warn("Moving target folder that already exists at '{}' to temp '{}'", originalTarget, tempTarget);
        dbService().invokeInTransaction("ConanV2Migration.moveToTempLocation." + originalTarget,
                () -> {
                    MoveMultiStatusHolder status = repoService().move(originalTarget, tempTarget, false, true, true);
                    if (status.isError()) {
                        throw new StorageException(status.getLastError().getMessage(), status.getLastError().getException());
                    }
                    return null;
                });
    }

    /**
     * Appends extraFolder as a new last segment of the path, in the same repo.
     */
    private RepoPath getPathWithExtraFolder(RepoPath originalRepoPath, String extraFolder) {
        return RepoPathFactory.create(originalRepoPath.getRepoKey(), originalRepoPath.getPath() + "/" + extraFolder + "/");
    }


    /**
     * Beans are looked up from the context on each call instead of being held in fields.
     */
    private ConanService conanService() {
        return ContextHelper.get().beanForType(ConanService.class);
    }

    private ConfigsService configsService() {
        return ContextHelper.get().beanForType(ConfigsService.class);
    }
}
