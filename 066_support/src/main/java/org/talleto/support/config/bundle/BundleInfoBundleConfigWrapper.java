/*
 * Pairs a bundle's REST request with this node's manifest and derives what the bundle collects
 * from the request's parameters.
 */
package org.talleto.support.config.bundle;

import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;

/**
 * A bundle's request with this node's manifest, and what it collects.
 */
public class BundleInfoBundleConfigWrapper {
    private final SupportBundleConfig bundleConfig;
    private final NodeManifest nodeManifest;

    public BundleInfoBundleConfigWrapper(SupportBundleConfig bundleConfig, NodeManifest nodeManifest) {
        this.bundleConfig = bundleConfig;
        this.nodeManifest = nodeManifest;
    }

    public NodeManifest getNodeManifest() {
        return nodeManifest;
    }

    public BundleConfiguration getConfig() {
        // Builds a new BundleConfiguration on every call, so changes to the returned object are
        // not kept here.
        return new BundleConfiguration(bundleConfig.getParameters());
    }
}
