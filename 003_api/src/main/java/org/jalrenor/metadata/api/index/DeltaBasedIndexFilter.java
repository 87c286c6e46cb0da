/*
 * Declares a filter that yields index blocks to add one at a time and decides which blocks to
 * remove.
 */
package org.jalrenor.metadata.api.index;

import javax.annotation.Nullable;

public interface DeltaBasedIndexFilter {
    boolean hasNextAddBlock();
    String getNextAddBlock();

    boolean hasPendingRemovals();
    /**
     * The block name may be null.
     */
    boolean shouldRemoveBlock(@Nullable String blockName);
}
