/*
 * Token spec naming one cluster node, whose subject is that node's id under `nodes` within the
 * given service.
 */
package org.talleto.addon.ha.propagate;

import javax.annotation.Nonnull;

import org.talleto.api.security.access.TokenSpec;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;

public class NodeTokenSpec extends TokenSpec<NodeTokenSpec> {
    private final String nodeId;

    private NodeTokenSpec(@Nonnull String nodeId) {
        super();
        // A blank node id is rejected when the spec is built.
        this.nodeId = requireNonBlank(nodeId, "node ID is required");
    }

    @Nonnull
    public static NodeTokenSpec create(@Nonnull String nodeId) {
        return new NodeTokenSpec(nodeId);
    }

    @Nonnull
    public String getNodeId() {
        return nodeId;
    }

    /**
     * The subject's parts are the service id, then `nodes`, then the node id.
     */
    public SubjectFQN createSubject(ServiceId serviceId) {
        return new SubjectFQN(serviceId, "nodes", nodeId);
    }
}
