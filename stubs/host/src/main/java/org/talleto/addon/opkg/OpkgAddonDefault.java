// Stand-in for the server core: its default (unlicensed) Opkg add-on, which calculates no indices.
package org.talleto.addon.opkg;

import org.springframework.stereotype.Component;

@Component
public class OpkgAddonDefault implements OpkgAddon {

    @Override
    public void recalculateEntireRepo(String repoKey, String password, boolean delayed, boolean writeProps) {
    }
}
