/*
 * Groups the pending actions for one checksum in a sorted set and rejects any action with a
 * different checksum, so callers can read the newest action from the end of the set.
 */
package org.talleto.addon.filestore.eventual.cluster;

import com.google.common.collect.Sets;

import java.util.SortedSet;

public class ChecksumActions {
    private String sha1;
    private SortedSet<EventualAction> actions = Sets.newTreeSet();

    public ChecksumActions(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha1() {
        return sha1;
    }

    SortedSet<EventualAction> getSortedActions() {
        return actions;
    }

    public void add(EventualAction action) {
        if (!action.getChecksum().equals(sha1)) {
            throw new IllegalArgumentException("Action with different checksum added. Expected: " + sha1 + " but got: " + action.getChecksum());
        }
        actions.add(action);
    }

    EventualAction lastAction(){
        // Returns null for an empty set, so callers check hasNoActions first.
        return actions.isEmpty() ? null : actions.last();
    }

    boolean hasNoActions() {
        return actions.isEmpty();
    }
}
