/*
 * Implements the Vagrant addon interfaces, and isDefault reports that this is not the default
 * implementation.
 */
package org.talleto.addon.vagrant;

import org.talleto.addon.Addon;
import org.talleto.addon.VagrantAddon;

public class VagrantAddonImpl implements VagrantAddon, Addon {

    public boolean isDefault() {
        return false;
    }

}
