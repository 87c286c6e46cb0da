// Stand-in for the server core: the support-bundle add-on as the core asks it.
package org.talleto.addon.support;

import org.talleto.addon.Addon;

public interface SupportAddon extends Addon {

    boolean isSupportAddonEnabled();
}
