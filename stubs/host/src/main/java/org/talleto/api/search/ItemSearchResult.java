// Stand-in for the server core: an item a search found (its repository and folder, for the result tables).
package org.talleto.api.search;

import java.io.Serializable;

import org.talleto.fs.ItemInfo;

public abstract class ItemSearchResult implements Serializable {

    public abstract ItemInfo getItemInfo();

    public String getRepoKey() {
        return getItemInfo().getRepoKey();
    }

    /**
     * The folder of the item in its repository.
     */
    public String getRelDirPath() {
        String path = getItemInfo().getRelPath();
        return path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
    }

    public String getName() {
        return getItemInfo().getName();
    }
}
