/*
 * Wraps an HA message and its topic as a work item whose identity is unique per instance. Both
 * constructor arguments are required, and null is rejected with a message. The unique key is fixed
 * once from the class name, times and a random number, and equals and hashCode compare only that
 * key, so two items carrying the same message and topic stay distinct.
 */
package org.talleto.addon.debian.index;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.HaMessageTopic;
import org.talleto.addon.ha.workitem.HaMessageWorkItem;

public class DebianHaMessageWorkItem extends HaMessageWorkItem{
    private final HaMessageTopic haMessageTopic;
    private final HaMessage haMessage;
    private final String uniqueKey;

    public DebianHaMessageWorkItem(HaMessageTopic haMessageTopic, HaMessage haMessage) {
        this.haMessageTopic = Objects.requireNonNull(haMessageTopic, "HA message topic is required");
        this.haMessage = Objects.requireNonNull(haMessage, "HA message is required");
        // The millisecond and nanosecond values are joined as text, not added: 1000 and 42 give
        // "100042".
        this.uniqueKey = this.getClass().getName() + ":" + System.currentTimeMillis() + System.nanoTime() + ":" + Math.random();
    }

    @Override
    public HaMessageTopic getHaMessageTopic() {
        return haMessageTopic;
    }

    @Override
    public HaMessage getMessage() {
        return haMessage;
    }

    /**
     * Returns the same topic as getHaMessageTopic.
     */
    public HaMessageTopic getTopic() {
        return haMessageTopic;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return uniqueKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DebianHaMessageWorkItem that = (DebianHaMessageWorkItem) o;
        return uniqueKey.equals(that.uniqueKey);
    }

    @Override
    public int hashCode() {
        return uniqueKey.hashCode();
    }

}
