/*
 * Appends, for each file-based provider it visits, the percentage of free space on the volume
 * holding its binaries directory to a list the caller owns.
 */
package org.talleto.addon.filestore.multiple.vistors;

import java.io.File;
import java.util.List;

import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

public class FreeSpaceByPercentageVistor implements BinaryProviderCollector{
    private List<Double> sum;

    public FreeSpaceByPercentageVistor(List<Double> sum) {
        this.sum = sum;
    }

    @Override
    public void collect(BinaryProviderBase binaryProviderBase) {
        if (binaryProviderBase instanceof FileBinaryProvider) {
            File binariesDir = ((FileBinaryProvider) binaryProviderBase).getBinariesDir();
            double freeSpace = binariesDir.getFreeSpace();
            double totalSpace = binariesDir.getTotalSpace();
            // For 25 GB free of 100 GB this adds 25.0; a zero total size adds 0 instead of
            // dividing by zero.
            sum.add(totalSpace > 0 ? (freeSpace / totalSpace) * 100 : 0d);
        }
    }
}
