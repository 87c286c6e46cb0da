/*
 * Converts the storage service's storage summary to a JSON string with JsonUtils and writes it to
 * storage_summary.json in the bundle's temporary folder.
 */
package org.talleto.support.core.collectors.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.talleto.storage.StorageService;
import org.talleto.support.config.storage.StorageSummaryConfiguration;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.support.common.core.collectors.ContentCollector;

/**
 * Writes the storage summary (files and bytes per repository, as JSON).
 */
public class StorageSummaryCollector extends ContentCollector<StorageSummaryConfiguration> {
    private final StorageService storageService;

    public StorageSummaryCollector(StorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    protected boolean doCollect(StorageSummaryConfiguration configuration, File tmpDir) throws IOException {
        String summary = JsonUtils.getInstance().valueToString(storageService.getStorageSummary(), true);
        // The text is encoded as UTF-8, and an existing file of the same name is overwritten.
        Files.write(new File(tmpDir, "storage_summary.json").toPath(), summary.getBytes(StandardCharsets.UTF_8));
        // True is returned only after a successful write; failures propagate as IOException.
        return true;
    }

    @Override
    protected String getContentName() {
        return "storage summary";
    }
}
