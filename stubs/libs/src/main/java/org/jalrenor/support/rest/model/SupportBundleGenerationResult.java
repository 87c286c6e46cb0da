// Stand-in for the maker's support library: the outcome of one collector on one node.
package org.jalrenor.support.rest.model;

import java.util.Map;

import org.jalrenor.support.rest.model.manifest.NodeManifest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupportBundleGenerationResult {
    private int statusCode;
    private BundleCreationStatus result;
    private NodeManifest nodeManifest;
    /**
     * The microservices this result stands for (null: the node manifest's one).
     */
    private Map<String, String> microServices;

    /**
     * The node the result came from.
     */
    public String getNodeId() {
        return nodeManifest == null ? null : nodeManifest.getNodeId();
    }
}
