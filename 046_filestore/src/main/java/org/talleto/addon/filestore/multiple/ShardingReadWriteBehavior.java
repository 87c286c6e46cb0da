/*
 * Named strategies for choosing sharding sub-providers when reading and writing.
 */
package org.talleto.addon.filestore.multiple;

public enum ShardingReadWriteBehavior {
    roundRobin,
    freeSpace,
    zone,
    zoneFreeSpace,
    zonePercentageFreeSpace,
    percentageFreeSpace,
    crossNetworkStrategy
}
