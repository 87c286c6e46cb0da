package org.talleto.support.manifest;

import org.talleto.api.context.ContextHelper;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;

/**
 * This node's manifest of a bundle: service type "jfrt", the service id, this server's id as node id, and the
 * microservice "artifactory".
 */
public abstract class NodeManifestFactory {
    public static final String SERVICE_TYPE = "jfrt";
    public static final String MICROSERVICE_NAME = "artifactory";

    public static NodeManifest newNodeManifest(SupportBundleConfig bundleConfig, ServiceId serviceId) {
        return new NodeManifest(bundleConfig, SERVICE_TYPE, serviceId.getFormattedName(),
                ContextHelper.get().getServerId(), MICROSERVICE_NAME);
    }
}
