// Stand-in for the server core: the cluster (HA) add-on as the format add-ons call it (this node's id, messages to
// the other nodes).
package org.talleto.addon;

import org.talleto.api.repo.WorkItem;

public interface HaAddon extends Addon {

    String getCurrentMemberServerId();

    void notifyAsync(WorkItem workItem);
}
