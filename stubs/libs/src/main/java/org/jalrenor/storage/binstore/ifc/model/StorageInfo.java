// Stand-in for the maker's binary-store library: the space a provider has (bytes; -1 when unknown).
package org.jalrenor.storage.binstore.ifc.model;

public interface StorageInfo {

    long getTotalSpace();

    long getUsageSpace();

    long getFreeSpace();

    double getUsageSpaceInPercent();

    double getFreeSpaceInPercent();
}
