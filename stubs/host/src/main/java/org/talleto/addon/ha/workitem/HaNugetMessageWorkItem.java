// Stand-in for the server core: the work of sending a NuGet cache message to the other nodes.
package org.talleto.addon.ha.workitem;

import javax.annotation.Nonnull;

import org.talleto.addon.ha.message.HaMessage;

public class HaNugetMessageWorkItem extends HaMessageWorkItem {

    public HaNugetMessageWorkItem(HaMessage message) {
        super(message);
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return "nuget-" + System.identityHashCode(getMessage());
    }
}
