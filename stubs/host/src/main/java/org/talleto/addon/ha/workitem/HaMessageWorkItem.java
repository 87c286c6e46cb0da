// Stand-in for the server core: a message to the other cluster nodes, handed to the HA add-on as a work item.
package org.talleto.addon.ha.workitem;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.api.repo.WorkItem;

public abstract class HaMessageWorkItem extends WorkItem {

    private final HaMessage message;

    protected HaMessageWorkItem(HaMessage message) {
        this.message = message;
    }

    public HaMessage getMessage() {
        return message;
    }
}
