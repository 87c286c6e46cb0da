/*
 * Refreshes this node's license cache on request by getting the LicensesAddon from the
 * AddonsManager and calling reloadLicensesCache; any exception from these calls reaches the
 * caller.
 */
package org.talleto.addon.ha.cluster.listeners;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.api.context.ContextHelper;

public abstract class ReloadLicensesListener {

    private ReloadLicensesListener() {}

    public static void handleMessage() {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        LicensesAddon licensesAddon = addonsManager.addonByType(LicensesAddon.class);
        licensesAddon.reloadLicensesCache();
    }
}
