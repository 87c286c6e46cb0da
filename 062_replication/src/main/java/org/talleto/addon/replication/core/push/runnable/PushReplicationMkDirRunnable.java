/*
 * Replicates a folder to the push target. The constructor validates the context and looks up the
 * repository service. run() checks that the folder still exists locally, sends an HTTP PUT to its
 * URL with a trailing '/', and counts a 201 response as success. Any other code or a thrown
 * exception is logged through the status holder and handed to the errors service.
 */
package org.talleto.addon.replication.core.push.runnable;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationMkDirRunnable extends PushReplicationRunnableBase {

    private static final Logger log = LoggerFactory.getLogger(PushReplicationMkDirRunnable.class);

    private final InternalRepositoryService repoService;

    public PushReplicationMkDirRunnable(ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        super(context, operationContext);
        // Runs before the repository-service lookup; it checks the status holder, executor,
        // counter and settings and throws an IllegalArgumentException for the first one that is
        // null.
        validateContext();

        repoService = artifactoryContext().beanForType(InternalRepositoryService.class);
    }

    @Override
    public void run() {
        try {
            handleMkDir();
        } catch (Exception e) {
            status().error("Error occurred while issuing a make-directory command on '" + repoPath() +
                    "' on Url:" + settings().getUrl() + "': "
                    + e.getMessage(), e, log);
            errorsService.handleError(e, operationContext, settings().getReplicationKey(), replicationStrategy());
        }
    }

    @Override
    public ReplicationEventType type() {
        return ReplicationEventType.MKDIR;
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
     * Creates a directory(by appending '/' to its URL) in the target Artifactory server if it exists locally
     *
     * @throws java.io.IOException Thrown when it is not possible to create the directory at target for some reason
     */
    private void handleMkDir() throws IOException {
        // A folder missing locally is treated as done: the positive status is set and nothing is
        // sent.
        if (!repoService.exists(repoPath())) {
            status().debug("Unable to find directory '" + repoPath() + "' locally when attempting to replicate to: "
                    + settings().getUrl(), log);
            setReplicationStatus(true);
            return;
        }
        // The trailing '/' marks the PUT as a folder request; for base "<url>" and path "a/b", the
        // string "<url>/a/b/" is query-encoded.
        String encodedUrl = HttpUtils.encodeQuery(settings().getUrl() + "/" + repoPath().getPath() + "/");
        HttpPut putMethod = new HttpPut(encodedUrl);
        addHeadersOfPastOrigins(putMethod);

        String operationPath = repoPath().getPath();
        status().status("Replicating folder: " + encodedUrl, log);

        // try-with-resources closes the response on both branches, including when reading the body
        // fails.
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 201 Created counts as success; a 200 or 204, for example, takes the error
            // branch.
            if (statusCode == HttpStatus.SC_CREATED) {
                setReplicationStatus(true);
                status().status("Folder replicated: " + encodedUrl, log);
                counter().incrementMkDir();
            } else {
                // The body (empty when there is no entity) becomes the message of the exception
                // attached to the error entry. The errors service is called before the status
                // error is recorded, and no counter is incremented on failure.
                String responseMsg = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
                // TODO: Failure on folder creation shouldn't prevent us from trying to add items into that folder
                // TODO: But if a folder keeps failing we will do this over and over again. Proposed change is not to
                // TODO: Change the operation counter as that might interfere with proxy replications and others
                errorsService.handleError(response.getStatusLine().getStatusCode(), operationContext,
                        settings().getReplicationKey(), replicationStrategy());
                status().error("Error while creating folder '" + operationPath + " on Url:" + settings().getUrl() +
                        "': " + response.getStatusLine().getReasonPhrase(), statusCode, new Exception(responseMsg), log);
            }
        }
    }
}
