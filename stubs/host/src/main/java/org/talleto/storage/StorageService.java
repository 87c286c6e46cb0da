// Stand-in for the server core: the storage's summary (what each repository holds).
package org.talleto.storage;

import java.util.Map;

public interface StorageService {

    /**
     * Per repository key: its files' count ("files") and total size in bytes ("size").
     */
    Map<String, Map<String, Long>> getStorageSummary();
}
