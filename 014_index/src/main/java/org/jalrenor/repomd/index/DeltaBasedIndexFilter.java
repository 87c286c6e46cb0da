package org.jalrenor.repomd.index;

/**
 * This class receives an indication of deleted and/or added artifact structures and filters the index content
 * appropriately.
 */

public interface DeltaBasedIndexFilter {
    /**
     * @return true if the added list of artifact folder strings has pending indexed documents to add to the index
     */
    boolean hasNextAddBlock();

    /**
     * @return the next block of artifact folder strings that were added
     */
    String getNextAddBlock();

    /**
     * @return true if the deleted list of artifact folder strings has pending indexed documents removals to do from the index
     */
    boolean hasPendingRemovals();

    /**
     * @return true if the block should be removed from the index, false otherwise
     */
    boolean shouldRemoveBlock(String relativeFolderPath);

}
