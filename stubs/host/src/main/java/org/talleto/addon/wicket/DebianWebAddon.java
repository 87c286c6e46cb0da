// Stand-in for the server core: the Debian web add-on as the UI calls it (the GPG signing-key panel of the key page).
package org.talleto.addon.wicket;

import org.apache.wicket.Component;
import org.talleto.addon.Addon;

public interface DebianWebAddon extends Addon {

    Component getGpgKeyStorePanel(String wicketId);
}
