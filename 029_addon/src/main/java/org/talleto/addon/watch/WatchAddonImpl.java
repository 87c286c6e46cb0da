/*
 * Minimal Addon whose only behavior is reporting false from isDefault.
 */
package org.talleto.addon.watch;

import org.talleto.addon.Addon;

public class WatchAddonImpl implements Addon {

    @Override
    public boolean isDefault() {
        return false;
    }
}
