// Stand-in for the server core (in this part, as it must see the Opkg message): the work item that sends an Opkg
// cluster message.
package org.talleto.addon.ha.workitem;

import javax.annotation.Nonnull;

import org.talleto.addon.ha.message.HaOpkgMessage;

public class HaOpkgMessageWorkItem extends HaMessageWorkItem {

    public HaOpkgMessageWorkItem(HaOpkgMessage message) {
        super(message);
    }

    /**
     * Each message is work of its own.
     */
    @Nonnull
    @Override
    public String getUniqueKey() {
        return getClass().getName() + "@" + System.identityHashCode(getMessage());
    }
}
