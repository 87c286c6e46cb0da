/*
 * Callbacks through which a work item reaches its migration job: running one package root's
 * migration, recording a failure, bumping progress counters, exposing the migration logger and
 * marking a task finished.
 */
package org.talleto.addon.conan.migration;

import org.talleto.repo.RepoPath;
import org.slf4j.Logger;

public interface ConanV2MigrationJobDelegate {

    void incrementTotalDone();

    void incrementCurrentBatchCount();

    Logger log();

    void migrateConanPackage(RepoPath packageRoot) throws ConanV2CalculationFatalException;

    void handleExceptionDuringMigration(RepoPath packageRoot, Exception e);

    void markTaskAsFinished(String nodeId);
}
