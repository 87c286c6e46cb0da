/*
 * Sends an npm audit request to Xray as a JSON POST and hands back the raw HTTP response, gated by
 * the shared heartbeat.
 */
package org.jalrenor.xray.client.audit;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayNpmAuditHandlerImpl implements XrayNpmAuditHandler
{
    private static final Logger log = LoggerFactory.getLogger(XrayNpmAuditHandlerImpl.class);
    private XrayHttpClient client;
    private XrayHeartbeat heartbeat;
    public XrayNpmAuditHandlerImpl(XrayHttpClient client, XrayHeartbeat heartbeat)
    {
        this.client = client;
        this.heartbeat = heartbeat;
    }

    @Override
    public CloseableHttpResponse audit(XrayNpmAuditRequest request) {
        log.debug("fetching npm {} audit report from Xray", request.isQuick() ? "quick" : "full");
        CloseableHttpResponse response = null;
        try {
            // When the heartbeat says Xray cannot take calls, this IOException is caught below, so
            // the caller gets null rather than an exception.
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest xrayRequest = new XrayHttpRequest.XrayRequestBuilder("/api/v1/audit/npm")
                    .payload(XrayJsonUtil.jsonToString(request))
                    .addContentTypeHeader("application/json")
                    .build();
            // This method does not read or close the response, so that is left to the caller.
            response = client.postWithDirectResponse(xrayRequest);
            // A non-200 or entity-less response is only logged and still returned, so callers must
            // check the status themselves.
            if (response == null || response.getEntity() == null || response.getStatusLine().getStatusCode() != 200) {
                log.error("Npm Audit report is not available. Check Xray logs for further info");
            }
        } catch (IOException e) {
            String err = "Failed to retrieve npm audit from Xray";
            log.error(err + " : " + e.getMessage());
            log.debug(err, e);
        }
        // Null here means an IOException was caught (including the heartbeat gate) or the client
        // itself returned null.
        return response;
    }
}
