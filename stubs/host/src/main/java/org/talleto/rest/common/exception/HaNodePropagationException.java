// Stand-in for the server core: thrown by a REST call meant for another node of the cluster, to forward it there.
package org.talleto.rest.common.exception;

import javax.ws.rs.container.ContainerRequestContext;

public class HaNodePropagationException extends RuntimeException {

    private final ContainerRequestContext request;
    private final String nodeId;

    public HaNodePropagationException(ContainerRequestContext request, String nodeId) {
        super("Request for node " + nodeId);
        this.request = request;
        this.nodeId = nodeId;
    }

    public ContainerRequestContext getRequest() {
        return request;
    }

    public String getNodeId() {
        return nodeId;
    }
}
