/*
 * Sends two kinds of requests to Xray: index events describing repository changes, and build scan
 * requests whose raw HTTP response is handed back. Index events go through the shared client with
 * no heartbeat check, and errors become a failed response object. Scan build requests use their
 * own client and run only while the heartbeat allows. They return a live response that the caller
 * must consume and close.
 */
package org.jalrenor.xray.client.events;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayClientEventHandlerImpl implements XrayClientEventHandler {
    private static final Logger log = LoggerFactory.getLogger(XrayClientEventHandlerImpl.class);
    private XrayHttpClient xrayHttpClient;
    /**
     * Separate client used only for build scans.
     */
    private XrayHttpClient scanBuildHttpClient;
    private XrayHeartbeat heartbeat;

    public XrayClientEventHandlerImpl(XrayHttpClient xrayHttpClient, XrayHttpClient scanBuildHttpClient, XrayHeartbeat heartbeat) {
        this.xrayHttpClient = xrayHttpClient;
        this.scanBuildHttpClient = scanBuildHttpClient;
        this.heartbeat = heartbeat;
    }

    public IndexEventResponse sendIndexEvent(IndexEventRequest indexEvent, long created) {
        log.debug("Sending index event type '{}' for repository '{}' and path '{}' to Xray",
                indexEvent.getEventType(), indexEvent.getRepoKey(), indexEvent.getPath());
        IndexEventResponse response;
        try {
            // The event time is not part of the request model; it is added to the serialized JSON
            // as a long "eventTime" field before sending.
            String eventJson = XrayJsonUtil.jsonToString(indexEvent);
            eventJson = XrayJsonUtil.appendLongAttribute(eventJson, "eventTime", created);
            XrayHttpRequest indexRequest = new XrayHttpRequest.XrayRequestBuilder("/api/v1/index")
                    .responseType(IndexEventResponse.class)
                    .addContentTypeHeader("application/json")
                    .payload(eventJson)
                    .build();
            response = (IndexEventResponse) xrayHttpClient.post(indexRequest);
        } catch (IOException e) {
            log.error("Failed to send index event for path '{}' : {}", indexEvent.getDownloadUrl(), e.getMessage());
            log.debug("", e);
            // On any IOException, from serialization or from the POST, the caller gets a response
            // marked unsuccessful instead of an exception.
            response = new IndexEventResponse() {{
                setRequestSuccess(false);
            }};
        }
        return response;
    }

    @Override
    public CloseableHttpResponse scanBuildEvent(ScanBuildRequest request) {
        // The result stays null when the heartbeat blocks the call, Xray answers without a 200 and a
        // body, or an IOException is thrown, so callers must handle null.
        CloseableHttpResponse response = null;
        try {
            if (heartbeat.canExecute()) {
                XrayHttpRequest xrayRequest = new XrayHttpRequest.XrayRequestBuilder("/api/v1/scanBuild")
                        .payload(XrayJsonUtil.jsonToString(request))
                        .addContentTypeHeader("application/json")
                        .build();

                // The response is returned unread, so on success its stream stays open and closing
                // it is up to the caller.
                response = scanBuildHttpClient.postWithDirectResponse(xrayRequest);

                // If no result, result is unavailable:
                if (response == null || response.getEntity() == null || response.getStatusLine().getStatusCode() != 200) {
                    // IOUtils.closeQuietly accepts null and ignores close errors, releasing the
                    // connection before the reference is dropped.
                    IOUtils.closeQuietly(response); // Closing response.
                    response = null;
                    log.error("Scan summary report for build name '{}' number '{}' is not available. Check connectivity to Xray",
                            request.getBuildName(), request.getBuildNumber());
                }
            }
        } catch (IOException e) {
            String err = "Failed to send scan build request: ";
            log.error(err + e.getMessage());
            log.debug(err, e);
        }
        return response;
    }
}
