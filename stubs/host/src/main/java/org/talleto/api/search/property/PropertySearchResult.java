// Stand-in for the server core: an item a property search found.
package org.talleto.api.search.property;

import org.talleto.fs.ItemInfo;

public class PropertySearchResult extends org.talleto.api.search.ItemSearchResult {

    private final ItemInfo itemInfo;

    public PropertySearchResult(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }
}
