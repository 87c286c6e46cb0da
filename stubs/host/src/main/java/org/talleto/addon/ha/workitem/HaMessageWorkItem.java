// Stand-in for the server core: a message to the other cluster nodes, handed to the HA add-on as a work item.
package org.talleto.addon.ha.workitem;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.api.repo.WorkItem;

public abstract class HaMessageWorkItem extends WorkItem {

    private final HaMessage message;
    private final org.talleto.addon.ha.message.HaMessageTopic topic;

    protected HaMessageWorkItem(HaMessage message) {
        this(message, null);
    }

    protected HaMessageWorkItem(HaMessage message, org.talleto.addon.ha.message.HaMessageTopic topic) {
        this.message = message;
        this.topic = topic;
    }

    /**
     * For work items that keep their message and topic themselves.
     */
    protected HaMessageWorkItem() {
        this(null, null);
    }

    /**
     * The topic the message goes out on (null when the work item names none).
     */
    public org.talleto.addon.ha.message.HaMessageTopic getHaMessageTopic() {
        return topic;
    }

    public HaMessage getMessage() {
        return message;
    }
}
