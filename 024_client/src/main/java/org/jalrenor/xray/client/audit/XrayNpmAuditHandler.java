package org.jalrenor.xray.client.audit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;

/**
 * The result is an open CloseableHttpResponse, so the caller owns it and must close it to release
 * the connection.
 */
public interface XrayNpmAuditHandler {

    /**
     * Get a scan response for the provided npm audit request.
     *
     * @param auditRequest An npm audit request object.
     * @return open connection to Xray npm audit API response.
     */
    CloseableHttpResponse audit(XrayNpmAuditRequest auditRequest);
}
