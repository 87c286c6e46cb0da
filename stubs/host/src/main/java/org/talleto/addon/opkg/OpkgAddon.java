// Stand-in for the server core: the Opkg add-on as the core and the other add-ons reach it (through addonByType).
package org.talleto.addon.opkg;

import javax.annotation.Nullable;

import org.talleto.addon.Addon;

public interface OpkgAddon extends Addon {

    /**
     * Writes the Packages indices of every feed folder of the local Opkg repository again, signed with the
     * passphrase when one is given.
     */
    void recalculateEntireRepo(String repoKey, @Nullable String password, boolean delayed, boolean writeProps);
}
