/*
 * Creates one folder on a remote replication target with a body-less HTTP PUT to the settings URL
 * plus the folder path and a trailing slash. The constructor validates the context; run delegates
 * to handleMkDir and turns any exception into an error status, so nothing propagates. Only a 201
 * response counts as success: it logs the result and increments the mkdir counter, while any other
 * status is recorded as an error that carries the response body.
 */
package org.talleto.addon.replication.core.local.runnable;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReplicationMkDirRunnable extends BaseLocalReplicationRunnable {
    private static final Logger log = LoggerFactory.getLogger(LocalReplicationMkDirRunnable.class);

    public LocalReplicationMkDirRunnable(ReplicationContext<LocalReplicationSettings> context,
            LocalOperationContext operationCtx) {
        super(context, operationCtx);

        validateContext();
    }

    @Override
    public void run() {
        try {
            handleMkDir();
        } catch (Exception e) {
            status().error("Error occurred while issuing a make-directory command on '" + repoPath() + " on Url:" + settings().getUrl() + "': " + e.getMessage(), e, log);
        }
    }

    /**
     * Checks only the status holder, executor, counter and settings, and throws
     * IllegalArgumentException from the constructor when any is null.
     */
    private void validateContext() {
        if (status() == null) {
            throw new IllegalArgumentException("Replication context status holder cannot be null");
        }
        if (executor() == null) {
            throw new IllegalArgumentException("Replication context request executor cannot be null");
        }
        if (counter() == null) {
            throw new IllegalArgumentException("Replication context counter cannot be null");
        }
        if (settings() == null) {
            throw new IllegalArgumentException("Replication context settings cannot be null");
        }
    }

    private void handleMkDir() throws IOException {
        // The trailing slash is what sets this URL apart from the file PUT in the deploy runnable,
        // which uses the same base and path.
        String encodedUrl = HttpUtils.encodeQuery(settings().getUrl() + "/" +repoPath().getPath() + "/");
        HttpPut putMethod = new HttpPut(encodedUrl);
        addHeadersOfPastOrigins(putMethod);

        String operationPath = repoPath().getPath();
        status().status("Creating folder: " + operationPath + " on Url:" + settings().getUrl(), log);
        try(CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 201 counts; a 200 or 204, for example, falls to the error branch and does not
            // increment the counter.
            if (statusCode == 201) {
                status().status("Successfully created folder: " + operationPath + " on Url:" + settings().getUrl(), log);
                counter().incrementMkDir();
            } else {
                // The response body becomes the message of a new Exception so the error status
                // carries the target's explanation; the response is closed afterwards by
                // try-with-resources.
                status().error("Error while creating folder '" + operationPath + " on Url:" + settings().getUrl() +
                        "': " + response.getStatusLine().getReasonPhrase(),
                        statusCode, new Exception(EntityUtils.toString(response.getEntity())), log);
            }
        }
    }

    @Override
    public EventType type() {
        return EventType.MKDIR;
    }
}
