/*
 * Replication producer that reuses the HTTP client held in the HA connection details and treats a
 * 404 file list as an empty remote repository. It skips repository descriptor validation. Folder
 * and file entries are not replicated one by one. They are gathered into a single pending
 * HaReplicationRunnable under the producer's lock. Once that runnable reports needsSubmit, it is
 * handed to the consumers pool and the field is cleared, so the next entry starts a new batch.
 * terminateConsumers submits any partly filled batch before the base shutdown runs.
 */
package org.talleto.ha.replication;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.remote.RemoteReplicationProducer;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer for replication between artifactory instances in an HA environment.
 */
@Deprecated
public class HaReplicationProducer extends RemoteReplicationProducer {
    private static final Logger log = LoggerFactory.getLogger(HaReplicationProducer.class);

    private final HaReplicationSettings haSettings;

    /**
     * Null whenever no entries are waiting. It is written inside the synchronized replicate
     * methods.
     */
    private volatile HaReplicationRunnable haReplicationRunnable;

    public HaReplicationProducer(ReplicationContext<RemoteReplicationSettings> context,
            HaReplicationSettings haSettings) {
        super(context);
        this.haSettings = haSettings;
    }

    protected RemoteRequestExecutor getRemoteRequestExecutor() throws IOException {
        CloseableHttpClient client = haSettings.getConnectionDetails().client;
        // Closing this executor closes the client shared with the connection details, so that
        // client cannot serve further requests afterwards.
        return new RemoteRequestExecutor(client::execute) {
            public void close() throws IOException {
                client.close();
            }
        };
    }

    /**
     * Reads the body stream, then defers to the overload below so its 404 rule applies.
     */
    protected JsonParser getFileListParserFromResponse(CloseableHttpResponse fileListResponse) throws IOException {
        return getFileListParserFromResponse(HttpUtils.getResponseBody(fileListResponse),
                fileListResponse.getStatusLine());
    }

    @Override
    protected JsonParser getFileListParserFromResponse(InputStream fileListResponse,
            StatusLine statusLine) throws IOException {
        // A null parser means that no file list exists. Every other status is parsed by the base
        // class.
        if (statusLine.getStatusCode() == 404) {
            return null;
        }
        return super.getFileListParserFromResponse(fileListResponse, statusLine);
    }

    protected void validateRepoDescriptor() {
        // No repo descriptor validation for HA replication
    }

    /**
     * An empty remote repository is reported as a status message rather than an error.
     */
    protected void actOnNullFileListParser() {
        // Report that the remote repo is empty
        context().statusHolder.status(
                "Remote repo " + haSettings.getRepoPath() + " is empty", log);
    }

    /**
     * Both replicate methods synchronize on this producer, so the check, create or add, and submit
     * steps on the shared pending runnable never interleave.
     */
    protected synchronized void replicateFolderAndProperties(FileListElement fileListElement, RepoPath localRepoPath)
            throws InterruptedException {
        statusHolder().debug("HA Replication of folder '" + localRepoPath + "' submitting file worker.", log);
        if (haReplicationRunnable == null) {
            haReplicationRunnable = new HaReplicationRunnable(context(), fileListElement, localRepoPath);
        } else {
            haReplicationRunnable.addEntry(fileListElement, localRepoPath);
        }
        // After submission the field is cleared, so a submitted batch never receives more entries.
        if (haReplicationRunnable.needsSubmit()) {
            consumers.submit(haReplicationRunnable);
            haReplicationRunnable = null;
        }
    }

    /**
     * Files join the same pending batch as folders, so one runnable can carry both kinds of entry.
     */
    protected synchronized void replicateFileAndProperties(RepoPath replicationRoot, FileListElement fileListElement,
            RepoPath localRepoPath) throws InterruptedException {
        statusHolder().debug("HA Replication of file '" + localRepoPath + "' submitting file worker.", log);
        if (haReplicationRunnable == null) {
            haReplicationRunnable = new HaReplicationRunnable(context(), fileListElement, localRepoPath);
        } else {
            haReplicationRunnable.addEntry(fileListElement, localRepoPath);
        }
        if (haReplicationRunnable.needsSubmit()) {
            consumers.submit(haReplicationRunnable);
            haReplicationRunnable = null;
        }
    }

    @Override
    protected void terminateConsumers() throws InterruptedException {
        // Without this flush, entries in a batch that never reached needsSubmit would not be
        // replicated.
        if (haReplicationRunnable != null) {
            consumers.submit(haReplicationRunnable);
        }
        // Terminate once the pending entries were submitted
        super.terminateConsumers();
    }

    /**
     * The local root is the replication root itself, with no path mapping.
     */
    protected RepoPath getLocalRootDirectory(RepoPath replicationRoot) {
        return replicationRoot;
    }
}
