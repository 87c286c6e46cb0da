// Stand-in for the server core: its default (unlicensed) HA add-on: a single node, with no other node to tell.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class HaAddonDefault implements HaAddon {

    @Override
    public void propagateGemsVersionsReindex(String repoKey) {
    }
}
