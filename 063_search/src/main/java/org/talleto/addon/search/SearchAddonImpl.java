/*
 * Implements ArtifactSearchAddon with constant answers that ignore every input.
 */
package org.talleto.addon.search;

import java.util.List;

import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.SavedSearchResults;

public class SearchAddonImpl implements ArtifactSearchAddon {

    @Override
    public SavedSearchResults getSearchResults(String name, List<? extends ItemSearchResult> itemSearchResults,
            boolean completeVersion) {
        // Callers get null here, whatever name, item list or completeVersion flag is passed.
        return null;
    }

    @Override
    public boolean isDefault() {
        // Reports that this addon is not the default one.
        return false;
    }
}
