// Stand-in for the server core: starts and stops the job that adds SHA-256 checksums to stored files.
package org.talleto.sha2;

import org.springframework.stereotype.Component;

@Component
public class Sha256MigrationTaskHelper {

    /**
     * Stops the migration job, waiting up to the time for its run to end; this core stores SHA-256 with every file
     * and runs no migration, so there is none to stop.
     */
    public void stopMigrationTask(long sleepIntervalMillis) {
    }
}
