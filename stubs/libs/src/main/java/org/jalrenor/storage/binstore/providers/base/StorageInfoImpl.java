// Stand-in for the maker's binary-store library: the space of a provider (bytes; -1 when unknown).
package org.jalrenor.storage.binstore.providers.base;

import java.io.File;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

public class StorageInfoImpl implements StorageInfo {

    private final long totalSpace;
    private final long usageSpace;
    private final long freeSpace;
    private final double usageSpaceInPercent;
    private final double freeSpaceInPercent;

    public StorageInfoImpl(long totalSpace, long usageSpace, long freeSpace, double usageSpaceInPercent,
            double freeSpaceInPercent) {
        this.totalSpace = totalSpace;
        this.usageSpace = usageSpace;
        this.freeSpace = freeSpace;
        this.usageSpaceInPercent = usageSpaceInPercent;
        this.freeSpaceInPercent = freeSpaceInPercent;
    }

    /**
     * The space of the disk that holds this folder.
     */
    public static StorageInfo createFrom(File dir) {
        long total = dir.getTotalSpace();
        long free = dir.getUsableSpace();
        long used = total - free;
        double usedPercent = total == 0 ? 0 : used * 100.0 / total;
        return new StorageInfoImpl(total, used, free, usedPercent, total == 0 ? 0 : 100.0 - usedPercent);
    }

    @Override
    public long getTotalSpace() {
        return totalSpace;
    }

    @Override
    public long getUsageSpace() {
        return usageSpace;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public double getUsageSpaceInPercent() {
        return usageSpaceInPercent;
    }

    @Override
    public double getFreeSpaceInPercent() {
        return freeSpaceInPercent;
    }
}
