/*
 * Base class for tasks that replicate one local operation. It holds the shared replication context
 * and the per-operation context, and exposes their fields through accessors. Each accessor reads
 * the field at call time, so it reflects any later assignment to the shared context object.
 */
package org.talleto.addon.replication.core.local.runnable;

import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalArtifactoryContext;

public abstract class BaseLocalReplicationRunnable implements ReplicationRunnable {

    private final ReplicationContext<LocalReplicationSettings> context;
    /**
     * Per-operation data: the repository path and the set of origin header values.
     */
    private final LocalOperationContext operationContext;

    protected BaseLocalReplicationRunnable(ReplicationContext<LocalReplicationSettings> context,
                                           LocalOperationContext operationContext){
        this.context = context;
        this.operationContext = operationContext;
    }

    protected InternalArtifactoryContext artifactoryContext(){
        return context.artifactoryContext;
    }

    public BasicStatusHolder status() {
        return context.statusHolder;
    }

    @Override
    public RepoPath repoPath() {
        return operationContext.repoPath;
    }

    public ReplicationContext.RemoteRequestExecutor executor() {
        return context.requestExecutor;
    }

    public ReplicationCounter counter() {
        return context.counter;
    }

    public TargetServerInfo target() {
        return context.target;
    }

    public LocalReplicationSettings settings() {
        return context.settings;
    }

    /**
     * Adds one X-Artifactory-Originated header per recorded origin, repeating the same header
     * name. A null set adds no headers.
     */
    protected void addHeadersOfPastOrigins(HttpRequestBase method) {
        Set<String> originatedHeaders = operationContext.originatedHeaders;
        if (originatedHeaders != null) {
            for (String originatedHeader : originatedHeaders) {
                method.addHeader("X-Artifactory-Originated", originatedHeader);
            }
        }
    }
}
