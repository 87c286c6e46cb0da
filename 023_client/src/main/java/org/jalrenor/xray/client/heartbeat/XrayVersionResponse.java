/*
 * Jackson maps the xray_version and xray_revision JSON fields into this response model, and the
 * request status it inherits from XrayResponseBase is set by the HTTP client after parsing.
 */
package org.jalrenor.xray.client.heartbeat;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class XrayVersionResponse extends XrayResponseBase {

    @JsonProperty(value = "xray_version")
    private String xrayVersion;
    @JsonProperty(value = "xray_revision")
    private String xrayRevision;

    public String getXrayVersion(){
        return xrayVersion;
    }

    public String getXrayRevision(){
        return xrayRevision;
    }

    public void setXrayVersion(String xrayVersion){
        this.xrayVersion = xrayVersion;
    }

    public void setXrayRevision(String xrayRevision){
        this.xrayRevision = xrayRevision;
    }
}
