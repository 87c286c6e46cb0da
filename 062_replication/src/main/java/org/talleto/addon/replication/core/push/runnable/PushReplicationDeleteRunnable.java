/*
 * Replicates a deletion to the push target. The constructor rejects a context that lacks its
 * status holder, request executor, counter or settings. run() then sends an HTTP DELETE for the
 * repo path under the configured URL and interprets the response code. Both HTTP failures and
 * thrown exceptions go to the shared errors service with the replication key and strategy.
 */
package org.talleto.addon.replication.core.push.runnable;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationDeleteRunnable extends PushReplicationRunnableBase {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationDeleteRunnable.class);

    public PushReplicationDeleteRunnable(ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        super(context, operationContext);
        // Validation runs in the constructor, so an incomplete context fails at creation with an
        // IllegalArgumentException instead of failing partway through run().
        validateContext();
    }

    @Override
    public void run() {
        try {
            handleDelete();
        } catch (Exception e) {
            status().error("Error occurred while issuing a delete command on '" + repoPath()
                    + " on Url:" + settings().getUrl() + "': " + e.getMessage(), e, log);
            errorsService.handleError(e, operationContext, settings().getReplicationKey(), replicationStrategy());
        }
    }

    @Override
    public ReplicationEventType type() {
        return ReplicationEventType.DELETE;
    }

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

    /**
     * Delete the item at the target Artifactory server if it exists
     *
     * @throws java.io.IOException on failure to delete due to communication error
     */
    private void handleDelete() throws IOException {
        String operationPath = repoPath().getPath();
        status().status("Deleting item: " + operationPath, log);
        // The path is appended to the base URL with a single '/' and the whole string is
        // query-encoded; for example, base "<url>" and path "a/b.jar" give "<url>/a/b.jar" before
        // encoding.
        HttpDelete deleteMethod = new HttpDelete(
                HttpUtils.encodeQuery(settings().getUrl() + "/" + operationPath));
        addHeadersOfPastOrigins(deleteMethod);             // TODO: Shouldn't we just skip delete if we came from another Artifactory?
        // try-with-resources closes the response on every branch, including when reading the body
        // throws.
        try (CloseableHttpResponse response = executor().execute(deleteMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 204 No Content counts as a completed delete; only this branch sets the positive
            // status and increments the delete counter.
            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                setReplicationStatus(true);
                status().status("Successfully deleted remote item: " + operationPath + " on Url:" + settings().getUrl()
                        , statusCode, log);
                counter().incrementDelete();
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) { // file not found at destination
                status().setDebug("Could not find remote item: " + operationPath + " on Url:" + settings().getUrl(),
                        statusCode, log);
                errorsService.handleError(response.getStatusLine().getStatusCode(), operationContext,
                        settings().getReplicationKey(), replicationStrategy());
            } else {
                // Any other code, such as 500, reads the body (empty if there is no entity) into
                // the exception attached to the error entry and increments the delete-error
                // counter.
                String responseMsg = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
                status().error("Error while deleting remote item '" + operationPath + "': " +
                        response.getStatusLine().getReasonPhrase(), statusCode, new Exception(responseMsg), log);
                counter().incrementDeleteErrors();
                errorsService.handleError(response.getStatusLine().getStatusCode(), operationContext,
                        settings().getReplicationKey(), replicationStrategy());
            }
        }
    }
}
