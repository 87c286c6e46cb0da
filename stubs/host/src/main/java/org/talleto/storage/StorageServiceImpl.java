// Stand-in for the server core: the storage's summary, counted from the stored files by an item query.
package org.talleto.storage;

import java.util.Map;
import java.util.TreeMap;

import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.rows.AqlItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageServiceImpl implements StorageService {

    @Autowired
    private AqlService aqlService;

    @Override
    public Map<String, Map<String, Long>> getStorageSummary() {
        Map<String, Map<String, Long>> summary = new TreeMap<>();
        for (AqlItem item : aqlService.executeQueryEager(
                AqlApiItem.create().filter(AqlApiItem.type().equal("file"))).getResults()) {
            Map<String, Long> repo = summary.computeIfAbsent(item.getRepo(), key -> new TreeMap<>());
            repo.merge("files", 1L, Long::sum);
            repo.merge("size", item.getSize(), Long::sum);
        }
        return summary;
    }
}
