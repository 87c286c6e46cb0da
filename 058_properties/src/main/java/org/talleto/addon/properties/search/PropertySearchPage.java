package org.talleto.addon.properties.search;

import org.talleto.webapp.wicket.page.search.BaseSearchPage;

/**
 * Search page that opens with the property search tab selected.
 */
public class PropertySearchPage extends BaseSearchPage {

    // Index of the property search tab
    @Override
    public int getSelectedTab() {
        return 3;
    }
}
