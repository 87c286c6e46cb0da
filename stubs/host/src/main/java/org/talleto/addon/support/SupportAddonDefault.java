// Stand-in for the server core: its default (unlicensed) support-bundle add-on: no support bundles.
package org.talleto.addon.support;

import org.springframework.stereotype.Component;

@Component
public class SupportAddonDefault implements SupportAddon {

    @Override
    public boolean isSupportAddonEnabled() {
        return false;
    }
}
