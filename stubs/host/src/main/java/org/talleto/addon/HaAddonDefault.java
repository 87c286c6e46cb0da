// Stand-in for the server core: its default (unlicensed) high-availability add-on: one node, no guard, no other node
// to tell.
package org.talleto.addon;

import org.springframework.stereotype.Component;
import org.talleto.addon.ha.workitem.HaMessageWorkItem;
import org.talleto.api.context.ContextHelper;

@Component
public class HaAddonDefault implements HaAddon {

    @Override
    public Object getConflictsGuard(String queueName) {
        return null;
    }

    @Override
    public String getCurrentMemberServerId() {
        return ContextHelper.get().getServerId();
    }

    @Override
    public boolean isHaEnabled() {
        return false;
    }

    @Override
    public void notifyAsync(HaMessageWorkItem workItem) {
    }

    @Override
    public void propagateGemsVersionsReindex(String repoKey) {
    }
}
