// Stand-in for the server core: its default (unlicensed) high-availability add-on: one node, no guard, no other node
// to tell.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class HaAddonDefault implements HaAddon {
    @Override
    public Object getConflictsGuard(String queueName) {
        return null;
    }

    @Override
    public void propagateGemsVersionsReindex(String repoKey) {
    }
}
