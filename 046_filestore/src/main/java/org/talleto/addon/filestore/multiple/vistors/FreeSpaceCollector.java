/*
 * Gathers the storage information of each visited file-based provider into a list supplied by the
 * caller; providers of other kinds are skipped and add nothing.
 */
package org.talleto.addon.filestore.multiple.vistors;

import java.util.List;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

public class FreeSpaceCollector implements BinaryProviderCollector<Long>{
    private List<StorageInfo> sumList;

    public FreeSpaceCollector(List<StorageInfo> sumList) {
        this.sumList = sumList;
    }

    @Override
    public void collect(BinaryProviderBase binaryProviderBase) {
        if (binaryProviderBase instanceof FileBinaryProvider) {
            StorageInfo storageInfo = binaryProviderBase.getStorageInfo();
            // The list is the caller's own, so results accumulate across every collect call on the
            // same instance.
            sumList.add(storageInfo);
        }
    }
}
