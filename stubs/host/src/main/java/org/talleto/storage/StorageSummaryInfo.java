// Stand-in for the server core: the storage summary (binaries count and size, items per repository) that the nodes
// of a cluster share.
package org.talleto.storage;

public class StorageSummaryInfo {
    public long binariesCount;
    public long binariesSize;
    public long totalItems;
}
