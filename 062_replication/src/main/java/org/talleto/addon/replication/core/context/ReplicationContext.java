/*
 * Mutable holder for what one replication run needs: the settings, counter, status holder, target
 * and local server info, and the executor for remote calls. Every field is public and set by
 * callers. Only pollWaitTimeMillis has a default, one second; skipReplicateReason stays null until
 * it is assigned, and the rest start as null.
 */
package org.talleto.addon.replication.core.context;

import java.util.function.Function;

import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.addon.replication.core.context.server.LocalServerInfo;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalArtifactoryContext;

public class ReplicationContext<RS extends ReplicationBaseSettings> {
    public InternalArtifactoryContext artifactoryContext;
    public RS settings;
    public ReplicationCounter counter;
    public BasicStatusHolder statusHolder;
    public TargetServerInfo target;
    public RemoteRequestExecutor requestExecutor;
    public LocalServerInfo local;
    public long pollWaitTimeMillis = 1000;
    public Function<RepoPath, String> skipReplicateReason = null;
}
