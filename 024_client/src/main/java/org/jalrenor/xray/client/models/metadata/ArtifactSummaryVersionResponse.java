package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The summary of one version: its status, its violations counted per severity, and where its details are shown.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactSummaryVersionResponse {

    private String version;
    private String status;
    private Map<String, Integer> violations;
    @JsonProperty("details_url")
    private String detailsUrl;
}
