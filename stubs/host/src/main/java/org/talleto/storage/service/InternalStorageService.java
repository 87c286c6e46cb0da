// Stand-in for the server core: the storage service's cluster-side members.
package org.talleto.storage.service;

import org.talleto.storage.StorageSummaryInfo;

public interface InternalStorageService {

    /**
     * Takes the storage summary another node calculated as this node's cached one.
     */
    void updateStorageSummaryCache(StorageSummaryInfo storageSummary);

    /**
     * The cached storage summary (null until one is calculated or received).
     */
    StorageSummaryInfo getStorageSummaryInfo();
}
