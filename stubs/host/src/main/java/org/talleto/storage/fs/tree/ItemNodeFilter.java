// Stand-in for the server core: which items a tree walk keeps (for folders: whether to go inside).
package org.talleto.storage.fs.tree;

import javax.annotation.Nonnull;

import org.talleto.fs.ItemInfo;

public interface ItemNodeFilter {

    boolean accepts(@Nonnull ItemInfo itemInfo);
}
