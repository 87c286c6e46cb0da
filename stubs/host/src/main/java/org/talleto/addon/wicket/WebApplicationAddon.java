// Stand-in for the server core: the web application add-on as the saved-search panels call it.
package org.talleto.addon.wicket;

import org.apache.wicket.Component;
import org.talleto.addon.Addon;

public interface WebApplicationAddon extends Addon {

    /**
     * The panel that exports the saved search results (of the item) to a folder.
     */
    Component getExportResultPanel(String wicketId, Object actionableItem);
}
