// Stand-in for the server core: one item found by a search.
package org.talleto.api.search;

import java.io.Serializable;

import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;

public class ItemSearchResult<T extends ItemInfo> implements Serializable {

    protected final T itemInfo;

    public ItemSearchResult(T itemInfo) {
        this.itemInfo = itemInfo;
    }

    public T getItemInfo() {
        return itemInfo;
    }

    public RepoPath getRepoPath() {
        return itemInfo.getRepoPath();
    }
}
