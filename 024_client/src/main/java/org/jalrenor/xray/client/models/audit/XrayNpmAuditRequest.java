package org.jalrenor.xray.client.models.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.xray.client.models.request.XrayRequest;

/**
 * An npm audit as Xray takes it: the npm client's audit request, whether it is a quick audit, and the report of
 * the npm registry to enhance (if any).
 */
public class XrayNpmAuditRequest implements XrayRequest {

    @JsonProperty("quick")
    private boolean quick;
    @JsonProperty("audit_request")
    private JsonNode auditRequest;
    @JsonProperty("report_to_enhance")
    private JsonNode reportToEnhance;

    public XrayNpmAuditRequest() {
    }

    public XrayNpmAuditRequest(boolean quick, JsonNode auditRequest, JsonNode reportToEnhance) {
        this.quick = quick;
        this.auditRequest = auditRequest;
        this.reportToEnhance = reportToEnhance;
    }

    public boolean isQuick() {
        return quick;
    }

    public JsonNode getAuditRequest() {
        return auditRequest;
    }

    public JsonNode getReportToEnhance() {
        return reportToEnhance;
    }
}
