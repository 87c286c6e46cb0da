// Stand-in for the server core: the search web add-on as the build panels call it.
package org.talleto.addon.wicket;

import org.talleto.addon.Addon;

public interface SearchAddon extends Addon {

    /**
     * The path of the web UI's page of that saved search result.
     */
    String getSearchResultsPageAbsolutePath(String resultName);
}
