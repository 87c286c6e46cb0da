// Stand-in for the server core: a channel that streams a repository's replication events to a subscriber.
package org.talleto.addon.replication.event;

import java.io.OutputStream;

public interface OutboundReplicationChannel extends ReplicationChannel {

    /**
     * Writes the events to the subscriber's stream until the channel stops.
     */
    void write(OutputStream outputStream);

    String getUuid();

    String getRepoKey();
}
