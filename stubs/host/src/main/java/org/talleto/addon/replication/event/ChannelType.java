// Stand-in for the server core: the kinds of event-based replication channel.
package org.talleto.addon.replication.event;

public enum ChannelType {
    inboundStream, inboundCluster, outboundStream, outboundCluster;

    public boolean isOutboundStream() {
        return this == outboundStream;
    }

    /**
     * A channel between the nodes of a cluster.
     */
    public boolean isClusterChannel() {
        return this == inboundCluster || this == outboundCluster;
    }
}
