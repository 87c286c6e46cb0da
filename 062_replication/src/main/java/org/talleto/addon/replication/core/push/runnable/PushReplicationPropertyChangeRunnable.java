/*
 * Pushes the current properties of one repository item to a remote server while running as the
 * system user. The item's properties are read, root-repository entries are dropped through
 * ReplicationUtils, and the rest are serialized to UTF-8 XML. A non-empty set is sent as a PUT to
 * the item's properties metadata URL, with the local modification time and author added when meta
 * info exists. An empty set is sent as a DELETE of that URL instead. Each outcome is written to
 * the shared status holder and counter, and failures are passed to the errors service. A
 * successful PUT is also recorded as a traffic entry.
 */
package org.talleto.addon.replication.core.push.runnable;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.NodeMetaInfoService;
import org.talleto.traffic.TrafficService;
import org.talleto.traffic.entry.DownloadEntry;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that used to initiate a properties deploy or delete operation on a remote server.
 */
public class PushReplicationPropertyChangeRunnable extends PushReplicationRunnableBase {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationPropertyChangeRunnable.class);

    /**
     * Both services are looked up once, in the constructor, and reused for the whole run.
     */
    private final PropertiesService propertiesService;
    private final TrafficService trafficService;

    /**
     * The base constructor runs first. Then any null context part the run depends on fails fast
     * with IllegalArgumentException, before beans are looked up from the context.
     */
    public PushReplicationPropertyChangeRunnable(ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        super(context, operationContext);
        validateContext();
        propertiesService = artifactoryContext().beanForType(PropertiesService.class);
        trafficService = artifactoryContext().beanForType(TrafficService.class);
    }

    @Override
    public void run() {
        // All work runs as the system user. The finally block clears the security context so the
        // worker thread does not keep that identity after the run.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleUpdateProperties();

        } catch (Exception e) {
            // Any exception, including an IOException from the HTTP call, is reported to the
            // status holder and the errors service rather than rethrown, so run() returns
            // normally.
            status().error("Error occurred while issuing a properties deploy command on '" + repoPath() + " on Url:"
                    + settings().getUrl() + "': " + e.getMessage(), e, log);
            errorsService.handleError(e, operationContext, settings().getReplicationKey(), replicationStrategy());
        } finally {
            artifactoryContext().getSecurityService().nullifyContext();
        }
    }

    /**
     * Checks the parts in a fixed order and stops at the first null one, so the message names only
     * that part.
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

    private void handleUpdateProperties() throws IOException {
        //Create the input for the secondary repo
        status().status("Replicating properties: " + buildMetadataUrl(), log);
        Properties properties = propertiesService.getProperties(repoPath());
        // Filtering happens before the empty check. An item holding only root-repository
        // properties therefore counts as having none, and its remote properties are deleted.
        properties = ReplicationUtils.filterRootRepoProperties(properties);
        MetadataDefinitionService mdDefService = artifactoryContext().beanForType(MetadataDefinitionService.class);
        String propertiesXml =
                mdDefService.getMetadataDefinition(Properties.class).getXmlProvider().toXml(properties);
        StringEntity requestEntity = getStringRequestEntity(propertiesXml, "application/xml");

        // For example, if one property remains after filtering, a PUT is sent and expects 200, 201
        // or 202. If none remain, a DELETE is sent.
        if (!properties.isEmpty()) {
            // The codes must stay in ascending order, because executePutRequest looks them up with
            // a binary search.
            executePutRequest(requestEntity, HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED);
        } else {
            executeDeletePropertyRequest();
        }
    }

    /**
     * Looks up the node meta info for the given path. The caller checks the result for null before
     * reading modification data from it.
     */
    private ItemMetaInfo getPropertiesMetadataInfo(RepoPath metadataRepoPath) {
        NodeMetaInfoService metaInfoService = artifactoryContext().beanForType(NodeMetaInfoService.class);
        return metaInfoService.getNodeMetaInfo(metadataRepoPath);
    }

    private HttpPut createPutMethod() {
        String url = buildMetadataUrl();
        // The URL's query part is encoded by HttpUtils before the request is built.
        return new HttpPut(HttpUtils.encodeQuery(url));
    }

    private HttpDelete createDeleteMethod() {
        String url = buildMetadataUrl();
        HttpDelete deleteMethod = new HttpDelete(HttpUtils.encodeQuery(url));
        // The DELETE carries the same origin headers as the PUT.
        addHeadersOfPastOrigins(deleteMethod);
        return deleteMethod;
    }

    private String buildMetadataUrl() {
        // The input to NamingUtils is the target URL joined to the item path with '/'. For a base
        // URL B and the path a/b.jar, that input is B/a/b.jar, combined with the name
        // "properties".
        return NamingUtils.getMetadataPath(settings().getUrl() + "/" + repoPath().getPath(), "properties");
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) {
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    /**
     * Returns true only when the response status appears in acceptableResponses, which must be
     * sorted ascending for Arrays.binarySearch. Any other status is logged, counted and sent to
     * the errors service, and false is returned.
     */
    private boolean executePutRequest(HttpEntity requestEntity, int... acceptableResponses) throws IOException {
        HttpPut putMethod = createPutMethod();
        putMethod.setEntity(requestEntity);


        //Set the properties modification headers
        ItemMetaInfo metadataInfo = getPropertiesMetadataInfo(repoPath());
        // Without meta info the PUT goes out with no modification-time or modified-by headers.
        if (metadataInfo != null) {
            putMethod.addHeader("X-Artifactory-Last-Modified",
                    Long.toString(metadataInfo.getPropsModified()));
            putMethod.addHeader("X-Artifactory-Modified-By", metadataInfo.getPropsModifiedBy());
        }

        // The start time is taken before the origin headers are added and the request executes.
        // The recorded duration therefore runs from here until the success is logged.
        long start = System.currentTimeMillis();
        addHeadersOfPastOrigins(putMethod);
        // try-with-resources closes the response on every path, including the error and exception
        // paths.
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                setReplicationStatus(true);
                String remoteAddress = "";
                // The remote address is resolved only while traffic tracking is active. Otherwise
                // an empty string goes into the traffic entry.
                if (trafficService.isActive()) {
                    remoteAddress = HttpUtils.resolveResponseRemoteAddress(response);
                }
                logDeployPropertySuccess(start, requestEntity.getContentLength(), remoteAddress);
                return true;
            } else {
                logPropertyChangeError(response);
            }
        }
        return false;
    }

    /**
     * Only 204 counts as success. A 404 goes to the errors service and is logged at debug level
     * without raising the error counter. Every other status goes through logPropertyChangeError.
     */
    private void executeDeletePropertyRequest() throws IOException {
        HttpDelete deleteMethod = createDeleteMethod();
        String operationPath = repoPath().getPath();
        try (CloseableHttpResponse response = executor().execute(deleteMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                setReplicationStatus(true);
                status().status("Properties deleted: " + buildMetadataUrl(), log);
                counter().incrementPropertiesChange();
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                errorsService.handleError(statusCode, operationContext, settings().getReplicationKey(),
                        replicationStrategy());
                status().setDebug("Could not find remote properties: " + operationPath + " on Url:"
                        + settings().getUrl(), statusCode, log);
            } else {
                logPropertyChangeError(response);
            }
        }
    }

    /**
     * Records the success in the status holder and counter. It then files a traffic entry with the
     * request body size and the milliseconds elapsed since requestStartTime.
     */
    private void logDeployPropertySuccess(long requestStartTime, long contentSize, String remoteAddress) {
        status().status("Properties deployed: " + buildMetadataUrl(), log);
        counter().incrementPropertiesChange();

        DownloadEntry downloadEntry;
        downloadEntry =
                new DownloadEntry(repoPath().getId(), contentSize,
                        System.currentTimeMillis() - requestStartTime,
                        remoteAddress);
        trafficService.handleTrafficEntry(downloadEntry);
    }

    /**
     * Builds the message from the reason phrase and status code. The response body is read only
     * when trace logging is on, and reading it can throw IOException. The method then raises the
     * error counter and passes the status code to the errors service.
     */
    private void logPropertyChangeError(HttpResponse response) throws IOException {
        String errorMessage = "Error while replicating properties for item '" + repoPath() + " on Url:" +
                settings().getUrl() + "': " + response.getStatusLine().getReasonPhrase() + " [" +
                response.getStatusLine().getStatusCode() + "]";
        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + (response.getEntity() != null ?
                    EntityUtils.toString(response.getEntity()) : ""));
        }
        counter().incrementPropertiesErrors();
        errorsService
                .handleError(response.getStatusLine().getStatusCode(), operationContext, settings().getReplicationKey(),
                        replicationStrategy());
    }

    @Override
    public ReplicationEventType type() {
        // Tells callers this runnable handles PROPERTY_CHANGE events.
        return ReplicationEventType.PROPERTY_CHANGE;
    }
}
