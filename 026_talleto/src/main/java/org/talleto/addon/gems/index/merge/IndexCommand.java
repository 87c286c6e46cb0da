/*
 * Pairs a file-system item with a gem's name-version-platform tuple and marks it as an addition to
 * or a deletion from an index. Add and Delete differ only by their type. Ordering depends only on
 * the tuple, so two commands for the same tuple compare equal whatever their item or kind.
 */
package org.talleto.addon.gems.index.merge;

import java.io.Serializable;

import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.sapi.fs.VfsItem;

public abstract class IndexCommand implements Comparable<IndexCommand>, Serializable {
    public final VfsItem fsItem;
    public final NameVersionPlatformTuple nameVersionPlatformTuple;

    public IndexCommand(VfsItem fsItem, NameVersionPlatformTuple nameVersionPlatformTuple) {
        this.fsItem = fsItem;
        this.nameVersionPlatformTuple = nameVersionPlatformTuple;
    }

    @Override
    public int compareTo(IndexCommand o) {
        // This delegates to the tuple's own compareTo rather than NvpComparator, so sorting
        // commands follows the tuple's natural order.
        return nameVersionPlatformTuple.compareTo(o.nameVersionPlatformTuple);
    }

    public static class Add extends IndexCommand {

        public Add(VfsItem fsItem, NameVersionPlatformTuple nameVersionPlatformTuple) {
            super(fsItem, nameVersionPlatformTuple);
        }
    }

    public static class Delete extends IndexCommand {

        public Delete(VfsItem fsItem, NameVersionPlatformTuple nameVersionPlatformTuple) {
            super(fsItem, nameVersionPlatformTuple);
        }
    }
}
