// Stand-in for the server core (in this part, as it must see the Opkg events): the cluster message that hands Opkg
// calculation events (to run delayed or not) from a node to the primary node.
package org.talleto.addon.ha.message;

import java.util.Set;

public class HaOpkgMessage implements HaMessage {

    private final Set<OpkgEventCalculationRestModel> newEvents;
    private final boolean async;
    private final String publishingMemberId;

    public HaOpkgMessage(Set<OpkgEventCalculationRestModel> newEvents, boolean async, String publishingMemberId) {
        this.newEvents = newEvents;
        this.async = async;
        this.publishingMemberId = publishingMemberId;
    }

    public Set<OpkgEventCalculationRestModel> getNewEvents() {
        return newEvents;
    }
}
