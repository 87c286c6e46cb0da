package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import org.jalrenor.xray.client.models.response.XrayResponseBase;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;

/**
 * An artifact's details in Xray: its index status and when it last changed, whether Xray has processed it, where
 * its details are shown, and its download status.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactMetadataResponse extends XrayResponseBase {

    @JsonProperty("status")
    private String status;
    @JsonProperty("status_last_updated")
    private Long statusLastUpdated;
    @JsonProperty("artifact_processed")
    private boolean artifactProcessed;
    @JsonProperty("details_url")
    private String detailsUrl;
    @JsonProperty("download_status")
    private ArtifactDownloadStatus artifactDownloadStatus;
}
