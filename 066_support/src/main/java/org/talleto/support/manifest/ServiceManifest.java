package org.talleto.support.manifest;

import java.util.Map;

import org.jalrenor.support.rest.model.SupportBundleConfig;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service's share of a bundle as stored (service_manifest.json): its status and each microservice's status per
 * node.
 */
@Data
@NoArgsConstructor
public class ServiceManifest {
    private SupportBundleConfig bundleInfo;
    private String serviceType;
    private String serviceId;
    private String status;
    private Map<String, Map<String, String>> microservices;
}
