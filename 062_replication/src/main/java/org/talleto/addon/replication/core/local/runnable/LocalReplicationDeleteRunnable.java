/*
 * Sends a deletion of one repository path to the replication target as an HTTP DELETE on the
 * configured URL followed by the item path. The constructor checks that the shared context has a
 * status holder, request executor, counter and settings. run catches every exception and records
 * it in the status holder, so failures do not leave the task.
 */
package org.talleto.addon.replication.core.local.runnable;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReplicationDeleteRunnable extends BaseLocalReplicationRunnable {
    private static final Logger log = LoggerFactory.getLogger(LocalReplicationDeleteRunnable.class);

    public LocalReplicationDeleteRunnable(ReplicationContext<LocalReplicationSettings> context,
                                          LocalOperationContext operationContext) {
        super(context, operationContext);
        // Validating here makes a missing collaborator fail when the task is built rather than
        // when it runs; the target and Artifactory context are not checked.
        validateContext();
    }

    @Override
    public void run() {
        try {
            handleDelete();
        } catch (Exception e) {
            status().error("Error occurred while issuing a delete command on '"
                    + repoPath() + " on Url:" + settings().getUrl() + "': " + e.getMessage(), e, log);
        }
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

    private void handleDelete() throws IOException {
        // The request URL is the settings URL, a slash and this path, passed through
        // HttpUtils.encodeQuery.
        String operationPath = repoPath().getPath();
        status().status("Deleting item: " + operationPath, log);
        HttpDelete deleteMethod = new HttpDelete(HttpUtils
                .encodeQuery(settings().getUrl() + "/" + operationPath));
        addHeadersOfPastOrigins(deleteMethod);
        // Try-with-resources closes the response after the status code and, in the error case, the
        // body have been read.
        try (CloseableHttpResponse response = executor().execute(deleteMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 204 No Content response counts as a delete in the counter.
            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                status().status("Successfully deleted remote item: " + operationPath +
                        " on Url:" + settings().getUrl(), statusCode, log);
                counter().incrementDelete();
            } else {
                // A 404 is logged at debug level only, and it is neither counted nor reported as
                // an error.
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    status().setDebug("Could not find remote item: " + operationPath +
                            " on Url:" + settings().getUrl(), statusCode, log);
                } else {
                    // Any other status is recorded as an error, with the response body wrapped as
                    // the exception message.
                    status().error("Error while deleting remote item '" + operationPath +
                                    "': " + response.getStatusLine().getReasonPhrase(),
                            statusCode, new Exception(EntityUtils.toString(response.getEntity())), log);
                }
            }
        }
    }

    @Override
    public EventType type() {
        return EventType.DELETE;
    }
}
