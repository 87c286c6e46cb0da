// Stand-in for the server core: the saved-search add-on as the core asks it for saved search results.
package org.talleto.addon.search;

import java.util.List;

import org.talleto.addon.Addon;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.SavedSearchResults;

public interface ArtifactSearchAddon extends Addon {

    SavedSearchResults getSearchResults(String name, List<? extends ItemSearchResult> itemSearchResults,
            boolean completeVersion);
}
