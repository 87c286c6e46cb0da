// Stand-in for the server core: its default CoreAddons, a self-hosted (not online) installation.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class CoreAddonsDefault implements CoreAddons {

    @Override
    public boolean isAol() {
        return false;
    }
}
