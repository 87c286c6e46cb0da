package org.jalrenor.xray.client.models.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Xray's answer to an unblock request: only whether it succeeded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnblockArtifactResponse extends XrayResponseBase {
}
