// Stand-in for the server core: Xray's summary of one version of an artifact (status, violations per severity, where to
// see the details), or the error that kept Xray from answering.
package org.talleto.addon.xray;

import java.util.Map;

public class XrayArtifactSummary {

    private String version;
    private String status;
    private Map<String, Integer> violations;
    private String detailsUrl;
    private String error;

    public XrayArtifactSummary(String error) {
        this.error = error;
    }

    public XrayArtifactSummary(String version, String status, Map<String, Integer> violations, String detailsUrl) {
        this.version = version;
        this.status = status;
        this.violations = violations;
        this.detailsUrl = detailsUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Integer> getViolations() {
        return violations;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getError() {
        return error;
    }
}
