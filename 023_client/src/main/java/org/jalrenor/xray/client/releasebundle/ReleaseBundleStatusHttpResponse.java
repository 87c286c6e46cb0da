/*
 * Jackson reads Xray's JSON into this response, binding the status key to status and ignoring
 * other fields; status stays null when the key is absent.
 */
package org.jalrenor.xray.client.releasebundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jalrenor.xray.client.models.releasebundle.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Xray's answer to a release bundle status request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReleaseBundleStatusHttpResponse extends XrayResponseBase {

    @JsonProperty("status")
    private ReleaseBundleStatus status;

    public ReleaseBundleStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseBundleStatus status) {
        this.status = status;
    }
}
