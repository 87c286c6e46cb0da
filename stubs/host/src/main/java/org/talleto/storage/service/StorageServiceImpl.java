// Stand-in for the server core: the storage service, keeping the storage summary cache.
package org.talleto.storage.service;

import org.talleto.storage.StorageSummaryInfo;
import org.springframework.stereotype.Service;

@Service
public class StorageServiceImpl implements InternalStorageService {

    private volatile StorageSummaryInfo storageSummary;

    @Override
    public void updateStorageSummaryCache(StorageSummaryInfo storageSummary) {
        this.storageSummary = storageSummary;
    }

    @Override
    public StorageSummaryInfo getStorageSummaryInfo() {
        return storageSummary;
    }
}
