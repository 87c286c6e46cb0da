package org.jalrenor.xray.client.models.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * One summary per version asked for, in the order asked.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactSummaryResponse extends XrayResponseBase {

    private List<ArtifactSummaryVersionResponse> versions;
}
