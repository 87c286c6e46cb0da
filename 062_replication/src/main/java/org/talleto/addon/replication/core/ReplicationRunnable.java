/*
 * Runnable replication step that also reports the repository path and event type it handles.
 */
package org.talleto.addon.replication.core;

import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

public interface ReplicationRunnable extends Runnable {

    RepoPath repoPath();

    ReplicationEventType type();

}
