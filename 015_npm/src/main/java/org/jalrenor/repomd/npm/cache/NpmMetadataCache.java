/*
 * Narrows the generic metadata cache to NpmMetadata values, with get and put keyed by artifact,
 * and adds removal by an artifact path string.
 */
package org.jalrenor.repomd.npm.cache;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.MetadataCache;
import org.jalrenor.repomd.npm.model.NpmMetadata;

public interface NpmMetadataCache extends MetadataCache<NpmMetadata> {
    @Override
    public NpmMetadata get(Artifact artifact);
    @Override
    public void put(Artifact artifact, NpmMetadata metadata);
    public void remove(String artifactPath);
}
