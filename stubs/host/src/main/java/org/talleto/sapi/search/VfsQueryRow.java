// Stand-in for the server core: a row of a storage query: one stored item.
package org.talleto.sapi.search;

import org.talleto.fs.ItemInfo;

public class VfsQueryRow {

    private final ItemInfo item;

    public VfsQueryRow(ItemInfo item) {
        this.item = item;
    }

    public ItemInfo getItem() {
        return item;
    }
}
