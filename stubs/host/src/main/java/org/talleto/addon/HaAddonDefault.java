// Stand-in for the server core: its default HaAddon, for a single node with no other node to tell.
package org.talleto.addon;

import org.springframework.stereotype.Component;
import org.talleto.api.repo.WorkItem;

@Component
public class HaAddonDefault implements HaAddon {

    @Override
    public String getCurrentMemberServerId() {
        return null;
    }

    @Override
    public void notifyAsync(WorkItem workItem) {
    }
}
