/*
 * Gives push replication runnables shared access to two objects held for the runnable's lifetime:
 * the replication context and the per-operation context. Subclasses read the executor, status
 * holder, counter, target and settings from the first. They read the repository path, strategy,
 * origin headers and operation status from the second. The errors service bean is resolved at
 * construction. Helpers copy origin headers onto an outgoing request and record the operation's
 * outcome on the shared operation status.
 */
package org.talleto.addon.replication.core.push.runnable;

import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.ReplicationOperationStatus;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalArtifactoryContext;

/**
 * Base class holding the common code for {@link ReplicationRunnable}s and giving quick access to the {@link
 * org.talleto.addon.replication.core.context.ReplicationContext}
 */
public abstract class PushReplicationRunnableBase implements ReplicationRunnable {

    final ReplicationContext<PushReplicationSettings> context;
    final PushOperationContext operationContext;
    /**
     * Set once from the context's bean lookup. Subclasses use it to report failed responses and
     * exceptions.
     */
    protected ReplicationErrorsService errorsService;

    PushReplicationRunnableBase(ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        this.context = context;
        this.operationContext = operationContext;
        // The context's field is read directly here, so the context passed in must not be null.
        this.errorsService = context.artifactoryContext.beanForType(ReplicationErrorsService.class);
    }

    protected InternalArtifactoryContext artifactoryContext() {
        return context.artifactoryContext;
    }

    public BasicStatusHolder status() {
        return context.statusHolder;
    }

    @Override
    public RepoPath repoPath() {
        return operationContext.repoPath;
    }

    public RemoteRequestExecutor executor() {
        return context.requestExecutor;
    }

    public ReplicationCounter counter() {
        return context.counter;
    }

    public TargetServerInfo target() {
        return context.target;
    }

    public PushReplicationSettings settings() {
        return context.settings;
    }

    public PushReplicationStrategy replicationStrategy() {
        return operationContext.replicationStrategy;
    }

    /**
     * Adds one header per entry, all under the same header name. A null or empty set adds nothing.
     */
    void addHeadersOfPastOrigins(HttpRequestBase method) {
        Set<String> originatedHeaders = operationContext.originatedHeaders;
        if (originatedHeaders != null) {
            for (String originatedHeader : originatedHeaders) {
                method.addHeader("X-Artifactory-Originated", originatedHeader);
            }
        }
    }

    /**
     * getOperationStatus() must return a non-null object. Only its completed-successfully flag
     * changes, and the operation context holds that flag.
     */
    void setReplicationStatus(boolean success) {
        ReplicationOperationStatus operationStatus = operationContext.getOperationStatus();
        operationStatus.setCompletedSuccessfully(success);
    }
}
