// Stand-in for the server core: the storage service, keeping the storage summary cache and counting what each
// repository holds.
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

    /**
     * Counted from the stored files by an item query.
     */
    @Override
    public java.util.Map<String, java.util.Map<String, Long>> getStorageSummary() {
        java.util.Map<String, java.util.Map<String, Long>> summary = new java.util.TreeMap<>();
        org.talleto.aql.AqlService aqlService = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.aql.AqlService.class);
        for (org.talleto.aql.result.rows.AqlItem item : aqlService.executeQueryEager(
                org.talleto.aql.api.domain.sensitive.AqlApiItem.create().filter(
                        org.talleto.aql.api.domain.sensitive.AqlApiItem.type().equal("file"))).getResults()) {
            java.util.Map<String, Long> repo = summary.computeIfAbsent(item.getRepo(), key -> new java.util.TreeMap<>());
            repo.merge("files", 1L, Long::sum);
            repo.merge("size", item.getSize(), Long::sum);
        }
        return summary;
    }
}
