// Stand-in for the maker's support library: which bundle, service, node and microservice a share of a bundle is.
package org.jalrenor.support.rest.model.manifest;

import org.jalrenor.support.rest.model.SupportBundleConfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeManifest {
    private SupportBundleConfig bundleInfo;
    private String serviceType;
    private String serviceId;
    private String nodeId;
    private String microserviceName;
}
