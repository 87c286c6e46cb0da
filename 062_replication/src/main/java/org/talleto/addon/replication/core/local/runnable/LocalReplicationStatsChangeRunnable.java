/*
 * Replicates an item's download statistics to a remote target by PUTting them as XML to the
 * target's statistics metadata URL. When the item has no statistics, no request is sent and
 * nothing is counted. On an accepted response it reports success and increments the statistics
 * counter; otherwise it logs an error with the status code. Unlike the properties runnable, there
 * is no DELETE path, no modification headers and no traffic entry.
 */
package org.talleto.addon.replication.core.local.runnable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.exception.CancelException;
import org.talleto.fs.StatsInfo;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.mime.NamingUtils;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.storage.service.StatsServiceImpl;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.http.HttpStatus.SC_ACCEPTED;
import static org.apache.http.HttpStatus.SC_CREATED;
import static org.apache.http.HttpStatus.SC_OK;

/**
 * Execute statistics change replication task.
 */
public class LocalReplicationStatsChangeRunnable extends BaseLocalReplicationRunnable {

    private static final Logger log = LoggerFactory.getLogger(LocalReplicationStatsChangeRunnable.class);

    /**
     * Looked up by its implementation class, StatsServiceImpl, rather than the StatsService
     * interface.
     */
    private final StatsService statsService;

    public LocalReplicationStatsChangeRunnable(ReplicationContext<LocalReplicationSettings> context,
            LocalOperationContext operationContext
    ) {
        super(context, operationContext);
        // Validation comes first, so a null context is reported by name before the bean lookup on
        // the next line dereferences it.
        validateContext();
        statsService = artifactoryContext().beanForType(StatsServiceImpl.class);
    }

    @Override
    public void run() {
        // Runs as the system user for the whole task. The finally block always clears that
        // context, even after a failure.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleDeploy();
        } catch (CancelException ce) {
            status().debug("Cancelling the statistics deployment of '" + repoPath() + " on Url:" + settings().getUrl
                    () + "': " + ce.getMessage(), log);
        } catch (Exception e) {
            status().error("Error occurred while issuing a statistics deploy command on '" + repoPath() + " " +
                    "on Url:" + settings().getUrl() + "': " + e.getMessage(), e, log);
        } finally {
            artifactoryContext().getSecurityService().nullifyContext();
        }
    }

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

    /**
     * Executes an HTTP PUT command to target repos with the deployed statistics.
     *
     * @throws IOException
     */
    private void handleDeploy() throws IOException {

        String operationRepoPathId = repoPath().getId();

        status().status("Deploying statistics: " + operationRepoPathId + " on Url:" + settings().getUrl(), log);

        StatsInfo stats = statsService.getStats(repoPath());
        // A missing statistics record is logged and skipped. The target keeps whatever statistics
        // it already had.
        if (stats == null) {
            status().status("Ignoring - there are no statistics for: " + operationRepoPathId, log);
            return;
        }

        MetadataDefinitionService mdDefService =
                artifactoryContext().beanForType(MetadataDefinitionService.class);
        // The statistics are serialized with the registered StatsInfo metadata definition,
        // mirroring how properties are sent.
        String statisticsXml = mdDefService.getMetadataDefinition(StatsInfo.class).getXmlProvider().toXml (stats);
        StringEntity requestEntity = getStringRequestEntity(statisticsXml, "application/xml");
        // The method's boolean result is not used here. Outcomes are reported only through the
        // status holder and the counter.
        executePutRequest(requestEntity, SC_OK, SC_CREATED, SC_ACCEPTED);
    }

    private HttpPut createPutMethod() {
        // get the uri of the statistics storing method
        String url = NamingUtils.getMetadataPath(settings().getUrl() + "/" + repoPath().getPath(),
                "statistics");
        return new HttpPut(HttpUtils.encodeQuery(url));
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) throws UnsupportedEncodingException {
        // UTF-8 is always used for the XML body.
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    private boolean executePutRequest(HttpEntity requestEntity, int... acceptableResponses) throws IOException {
        HttpPut putMethod = createPutMethod();
        putMethod.setEntity(requestEntity);
        // Only the past-origin headers are added. No timestamp or user headers accompany
        // statistics.
        addHeadersOfPastOrigins(putMethod);
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // binarySearch needs acceptableResponses sorted ascending. 200, 201 and 202 satisfy
            // this, so a 202 reply, for example, is found and treated as success.
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                logDeploySuccess();
                return true;
            }
            logDeployError(response);
        }
        return false;
    }

    private void logDeploySuccess() {
        status().status("Successfully deployed statistics on: " + repoPath().getId() + " on Url:" + settings()
                .getUrl(), log);
        // The statistics counter is kept separate from the properties-change counter.
        counter().incrementStatisticsChange();
    }

    private void logDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Error while deploying statistics for item '" + repoPath() + " on Url:" + settings()
                .getUrl() + "': " + response.getStatusLine().getReasonPhrase() + " [" +
                response.getStatusLine().getStatusCode() + "]";
        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);
        // The response body is read and logged only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

    @Override
    public EventType type() {
        // Identifies this runnable as the STATS_CHANGE handler built by the factory.
        return EventType.STATS_CHANGE;
    }

}
