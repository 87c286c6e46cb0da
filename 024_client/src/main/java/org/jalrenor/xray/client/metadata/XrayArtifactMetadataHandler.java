package org.jalrenor.xray.client.metadata;

import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;

/**
 * An artifact's Xray details and its violations summary; failures come back as unsuccessful responses.
 */
public interface XrayArtifactMetadataHandler {

    ArtifactMetadataResponse getArtifactMetadata(ArtifactMetadataRequest request);

    ArtifactSummaryResponse getArtifactSummary(ArtifactSummaryRequest request);
}
