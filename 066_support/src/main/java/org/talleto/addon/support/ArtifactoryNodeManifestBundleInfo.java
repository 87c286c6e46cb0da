package org.talleto.addon.support;

import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;

/**
 * A listed bundle as the web UI shows it.
 */
public class ArtifactoryNodeManifestBundleInfo extends NodeManifestBundleInfo {

    public ArtifactoryNodeManifestBundleInfo(NodeManifestBundleInfo info) {
        super(info.getId(), info.getName(), info.getDescription(), info.getCreated(), info.getStatus());
    }
}
