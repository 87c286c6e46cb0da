// Stand-in for the server core: a file a search by name found.
package org.talleto.api.search.artifact;

import org.talleto.fs.ItemInfo;

public class ArtifactSearchResult {

    private final ItemInfo itemInfo;

    public ArtifactSearchResult(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }
}
