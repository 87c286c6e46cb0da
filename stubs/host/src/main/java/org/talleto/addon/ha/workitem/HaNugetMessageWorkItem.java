// Stand-in for the server core: the work of sending a NuGet cache message to the other nodes.
package org.talleto.addon.ha.workitem;

import javax.annotation.Nonnull;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.api.repo.WorkItem;

public class HaNugetMessageWorkItem extends WorkItem {

    private final HaMessage message;

    public HaNugetMessageWorkItem(HaMessage message) {
        this.message = message;
    }

    public HaMessage getMessage() {
        return message;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return "nuget-" + System.identityHashCode(message);
    }
}
