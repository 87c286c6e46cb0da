package org.jalrenor.repomd.opkg.event;

/**
 * A change in a feed of the trivial layout, where each folder that holds .ipk files is a feed of its own.
 */
public class OpkgTrivialIndexEvent implements OpkgIndexEvent {

    private final String indexPath;

    public OpkgTrivialIndexEvent(String indexPath) {
        this.indexPath = indexPath;
    }

    @Override
    public String getIndexPath() {
        return indexPath;
    }
}
