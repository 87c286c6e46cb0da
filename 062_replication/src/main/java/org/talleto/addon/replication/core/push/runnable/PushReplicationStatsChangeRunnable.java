/*
 * Pushes the statistics of one repository item to a remote server while running as the system
 * user. The item's StatsInfo is fetched, and the run stops with a status message when there is
 * none. Otherwise the statistics are serialized to UTF-8 XML and sent as a PUT to the item's
 * statistics metadata URL. A response of 200, 201 or 202 raises the statistics counter. Other
 * statuses go to the errors service and are logged with the error counter raised. Exceptions are
 * caught in run() and reported rather than thrown.
 */
package org.talleto.addon.replication.core.push.runnable;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.fs.StatsInfo;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.mime.NamingUtils;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.storage.service.StatsServiceImpl;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that used to initiate a statistics deploy operation on a remote server.
 */
public class PushReplicationStatsChangeRunnable extends PushReplicationRunnableBase {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationStatsChangeRunnable.class);

    /**
     * Looked up by its implementation class, StatsServiceImpl, but held through the StatsService
     * interface.
     */
    private final StatsService statsService;

    public PushReplicationStatsChangeRunnable(ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        super(context, operationContext);
        validateContext();
        statsService = artifactoryContext().beanForType(StatsServiceImpl.class);
    }

    @Override
    public void run() {
        // Runs as the system user. The finally block clears the security context so the thread
        // does not keep that identity.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleStats();
        } catch (Exception e) {
            // Any exception is reported to the status holder and the errors service instead of
            // leaving run().
            status().error("Error occurred while issuing a statistics deploy command on '" + repoPath() + " on Url:"
                    + settings().getUrl() + "': " + e.getMessage(), e, log);
            errorsService.handleError(e, operationContext, settings().getReplicationKey(), replicationStrategy());
        } finally {
            artifactoryContext().getSecurityService().nullifyContext();
        }

    }

    /**
     * Checks the same parts in the same order as the other push runnables and stops at the first
     * null one.
     */
    private void validateContext() {
        if (artifactoryContext() == null) {
            throw new IllegalArgumentException("Artifactory context cannot be null");
        }
        if (status() == null) {
            throw new IllegalArgumentException("Replication context status holder cannot be null");
        }
        if (executor() == null) {
            throw new IllegalArgumentException("Replication context request executor cannot be null");
        }
        if (counter() == null) {
            throw new IllegalArgumentException("Replication context counter cannot be null");
        }
        if (target() == null) {
            throw new IllegalArgumentException("Replication context target cannot be null");
        }
        if (settings() == null) {
            throw new IllegalArgumentException("Replication context settings cannot be null");
        }
    }

    private void handleStats() throws IOException {
        //Create the input for the secondary repo
        status().status("Replicating stats: " + buildStatsUrl(), log);
        StatsInfo stats = statsService.getStats(repoPath());
        // With no statistics, no request is sent and no counter changes.
        if (stats == null) {
            status().status("Ignoring - there are no statistics for: " + repoPath().getId(), log);
            return;
        }
        MetadataDefinitionService mdDefService = artifactoryContext().beanForType(MetadataDefinitionService.class);
        // The statistics are turned into XML through the metadata definition for StatsInfo.
        String statisticsXml = mdDefService.getMetadataDefinition(StatsInfo.class).getXmlProvider().toXml(stats);
        StringEntity requestEntity = getStringRequestEntity(statisticsXml, "application/xml");
        // The codes must stay in ascending order for the binary search in executePutRequest.
        executePutRequest(requestEntity, HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED);
    }

    private HttpPut createPutMethod() {
        String url = buildStatsUrl();
        return new HttpPut(HttpUtils.encodeQuery(url));
    }

    private String buildStatsUrl() {
        // Uses the same base as the properties URL, target URL plus '/' plus item path, but with
        // the name "statistics".
        return NamingUtils.getMetadataPath(settings().getUrl() + "/" + repoPath().getPath(), "statistics");
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) {
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    /**
     * No modification-time headers are added here, only the origin headers. Returns true only for
     * a status found in the sorted acceptableResponses array.
     */
    private boolean executePutRequest(HttpEntity requestEntity, int... acceptableResponses) throws IOException {
        HttpPut putMethod = createPutMethod();
        putMethod.setEntity(requestEntity);
        addHeadersOfPastOrigins(putMethod);
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                logStatsSuccess();
                return true;
            } else {
                // The errors service is given the status code before the error is logged and
                // counted.
                errorsService.handleError(statusCode, operationContext, settings().getReplicationKey(),
                        replicationStrategy());
                logStatsError(response);
            }
        }
        return false;
    }

    /**
     * Writes a status message and raises the statistics-change counter.
     */
    private void logStatsSuccess() {
        status().status("Replicated stats: " + buildStatsUrl(), log);
        counter().incrementStatisticsChange();
    }

    /**
     * The response body is read only when trace logging is on, and reading it can throw
     * IOException.
     */
    private void logStatsError(HttpResponse response) throws IOException {
        String errorMessage = "Error while deploying statistics for item '" + repoPath() + " on Url:" +
                settings().getUrl() + "': " + response.getStatusLine().getReasonPhrase() + " [" +
                response.getStatusLine().getStatusCode() + "]";
        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + (response.getEntity() != null ?
                    EntityUtils.toString(response.getEntity()) : ""));
        }
        // The error counter is raised after logging. The errors service was already notified by
        // the caller.
        counter().incrementStatsErrors();
    }

    @Override
    public ReplicationEventType type() {
        // Tells callers this runnable handles STATS_CHANGE events.
        return ReplicationEventType.STATS_CHANGE;
    }
}
