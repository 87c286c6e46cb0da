/*
 * Replicates a repository item's properties to a remote target over HTTP. The item's current
 * properties are read and filtered, then serialized to XML. When any remain, they are PUT to the
 * target's properties metadata URL along with the local modification time and user. When none
 * remain, the target's properties are DELETEd instead. Every outcome is reported through the
 * shared status holder, and the shared counter is incremented on success. A successful PUT is also
 * recorded as a traffic entry. The system security context is held only for the length of run().
 */
package org.talleto.addon.replication.core.local.runnable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.exception.CancelException;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.NodeMetaInfoService;
import org.talleto.traffic.TrafficService;
import org.talleto.traffic.entry.DownloadEntry;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.http.HttpStatus.SC_ACCEPTED;
import static org.apache.http.HttpStatus.SC_CREATED;
import static org.apache.http.HttpStatus.SC_NOT_FOUND;
import static org.apache.http.HttpStatus.SC_NO_CONTENT;
import static org.apache.http.HttpStatus.SC_OK;

/**
 * Execute property change replication task.
 */
public class LocalReplicationPropertyChangeRunnable extends BaseLocalReplicationRunnable {

    private static final Logger log = LoggerFactory.getLogger(LocalReplicationPropertyChangeRunnable.class);

    /**
     * Source of the item's current properties; looked up once in the constructor, after the
     * context has been validated.
     */
    private final InternalRepositoryService repoService;
    /**
     * Receives the traffic entry written by logDeploySuccess after each accepted PUT.
     */
    private final TrafficService trafficService;

    public LocalReplicationPropertyChangeRunnable(ReplicationContext<LocalReplicationSettings> context,
            LocalOperationContext operationContext
    ) {
        // The context must be validated before any bean lookup. A missing collaborator then fails
        // fast with an IllegalArgumentException naming it, rather than a NullPointerException from
        // artifactoryContext().
        super(context, operationContext);
        validateContext();
        repoService = artifactoryContext().beanForType(InternalRepositoryService.class);
        trafficService = artifactoryContext().beanForType(TrafficService.class);
    }

    @Override
    public void run() {
        // Replication runs as the system user. The finally block clears the context, so the
        // identity does not stay on the executing thread for the next task.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleDeploy();
        } catch (CancelException ce) {
            status().debug("Cancelling the properties deployment of '" + repoPath() + " on Url:" + settings().getUrl
                    () + "': " + ce.getMessage(), log);
        } catch (Exception e) {
            status().error("Error occurred while issuing a properties deploy command on '" + repoPath() + " " +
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
     * Executes an HTTP PUT/DELETE command to target repos with the deployed properties.
     *
     * @throws IOException
     */
    private void handleDeploy() throws IOException {

        String operationRepoPathId = repoPath().getId();

        status().status("Deploying properties: " + operationRepoPathId + " on Url:" + settings().getUrl(), log);
        // The properties are filtered before the PUT-or-DELETE decision, so only what survives the
        // filter decides it.
        Properties properties = repoService.getProperties(repoPath());
        properties = ReplicationUtils.filterRootRepoProperties(properties);
        // A null from the filter is treated as an empty set, which routes to the DELETE branch
        // below rather than failing.
        properties = properties != null ? properties : new PropertiesImpl();

        MetadataDefinitionService mdDefService =
                artifactoryContext().beanForType(MetadataDefinitionService.class);
        // The XML is built through the registered metadata definition for Properties, so the
        // target receives the same format used for local properties metadata.
        String propertiesXml = mdDefService.getMetadataDefinition(Properties.class).getXmlProvider().toXml (properties);
        StringEntity requestEntity = getStringRequestEntity(propertiesXml, "application/xml");
        // Example: an item whose filtered properties are empty sends a DELETE, which clears the
        // target's copy rather than leaving stale values there.
        if (!properties.isEmpty()) {
            //Deploy/Replace
            executePutRequest(requestEntity, SC_OK, SC_CREATED, SC_ACCEPTED);
        } else {
            //Delete props on target
            executeDeleteRequest();
        }
    }

    private ItemMetaInfo getPropertiesMetadataInfo(RepoPath metadataRepoPath) {
        NodeMetaInfoService metadataInfoService = this.artifactoryContext().beanForType(NodeMetaInfoService.class);
        return metadataInfoService.getNodeMetaInfo(metadataRepoPath);
    }

    private HttpPut createPutMethod() {
        // get the uri of the properties storing method
        String url = NamingUtils.getMetadataPath(settings().getUrl() + "/" + repoPath().getPath(),
                "properties");
        return new HttpPut(HttpUtils.encodeQuery(url));
    }

    private HttpDelete createDeleteMethod() {
        String url = NamingUtils.getMetadataPath(settings().getUrl() + "/" + repoPath().getPath(),
                "properties");
        HttpDelete deleteMethod = new HttpDelete(HttpUtils.encodeQuery(url));
        // The DELETE carries the past-origin headers but not the last-modified and modified-by
        // headers that the PUT sends.
        addHeadersOfPastOrigins(deleteMethod);
        return deleteMethod;
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) throws UnsupportedEncodingException {
        // The charset is fixed to UTF-8, so non-ASCII property values arrive at the target intact.
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    private boolean executePutRequest(HttpEntity requestEntity, int... acceptableResponses) throws IOException {
        HttpPut putMethod = createPutMethod();
        putMethod.setEntity(requestEntity);
        ItemMetaInfo metadataInfo = this.getPropertiesMetadataInfo(this.repoPath());
        // The modification headers are added only when node meta info exists for the path.
        // Otherwise the PUT goes out without them.
        if (metadataInfo != null) {
            putMethod.addHeader("X-Artifactory-Last-Modified", Long.toString(metadataInfo
                    .getPropsModified()));
            putMethod.addHeader("X-Artifactory-Modified-By", metadataInfo.getPropsModifiedBy());
        }
        // The start time is taken before the headers are added and before the request is sent. The
        // recorded duration therefore covers the whole round trip.
        long start = System.currentTimeMillis();
        addHeadersOfPastOrigins(putMethod);
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Arrays.binarySearch requires acceptableResponses to be sorted ascending. The caller
            // passes 200, 201, 202, which are in order, so a 201 gives a non-negative index and
            // counts as success.
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                TrafficService trafficService = ContextHelper.get().beanForType(TrafficService.class);
                String remoteAddress;
                // The remote address is resolved only when traffic collection is active. Otherwise
                // an empty string is passed into the traffic entry.
                if (trafficService.isActive()) {
                    remoteAddress = HttpUtils.resolveResponseRemoteAddress(response);
                } else {
                    remoteAddress = "";
                }
                logDeploySuccess(start, requestEntity.getContentLength(), remoteAddress);
                return true;
            }
            // If the request carries X-Checksum-Deploy with the value "true", a rejection is
            // reported at debug level. Any other rejection is reported as an error.
            Header checksumDeployHeader = putMethod.getFirstHeader("X-Checksum-Deploy");
            if (checksumDeployHeader != null && Boolean.TRUE.toString().equals(checksumDeployHeader.getValue())) {
                logChecksumDeployError(response);
            } else {
                logDeployError(response);
            }
        }
        return false;
    }

    private void executeDeleteRequest() throws IOException {
        HttpDelete deleteMethod = createDeleteMethod();
        String operationPath = repoPath().getPath();
        try (CloseableHttpResponse response = executor().execute(deleteMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 204 counts as a successful delete and increments the properties-change counter.
            if (statusCode == SC_NO_CONTENT) {
                status().status(
                        "Successfully deleted properties: " + operationPath + " on Url:" + settings().getUrl(),
                        statusCode, log);
                counter().incrementPropertiesChange();
            } else if (statusCode == SC_NOT_FOUND) {
                status().setDebug("Could not find remote properties: " + operationPath + " on Url:" + settings()
                        .getUrl(), statusCode, log);
            } else {
                // For any other status, the response body is wrapped in an Exception so its text
                // reaches the status log together with the reason phrase.
                status().error("Error while deleting properties '" + operationPath + " on Url:" + settings()
                        .getUrl() + "': " + response.getStatusLine().getReasonPhrase(), statusCode, new Exception(
                        EntityUtils.toString(response.getEntity())), log);
            }
        }
    }

    private void logDeploySuccess(long requestStartTime, long contentSize, String remoteAddress) {
        status().status("Successfully deployed properties on: " + repoPath().getId() + " on Url:" + settings()
                .getUrl(), log);
        counter().incrementPropertiesChange();

        // The duration is the current time minus the request start. For example, a start of 1000
        // ms and a finish of 1250 ms records 250 ms against the serialized content length.
        DownloadEntry downloadEntry = new DownloadEntry(repoPath().getId(), contentSize,
                System.currentTimeMillis() - requestStartTime, remoteAddress);
        trafficService.handleTrafficEntry(downloadEntry);
    }

    private void logDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Error while deploying item '" + repoPath() + " on Url:" + settings().getUrl() + "': "
                + response.getStatusLine().getReasonPhrase() + " [" +
                response.getStatusLine().getStatusCode() + "]";
        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);
        // The response body is read only at trace level, so normal error logging does not consume
        // it.
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

    private void logChecksumDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Checksum deployment failed for item '" + repoPath().getId() + " on Url:" + settings()
                .getUrl() + "': " + response.getStatusLine().getReasonPhrase() + ". Retrying with normal deployment.";
        status().setDebug(errorMessage, response.getStatusLine().getStatusCode(), log);
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

    @Override
    public EventType type() {
        // Identifies this runnable as the PROPERTY_CHANGE handler. It matches the case that
        // constructs it in LocalReplicationRunnableFactory.
        return EventType.PROPERTY_CHANGE;
    }

}
