/*
 * Enumerates two shard write policies: round robin and free space.
 */
package org.talleto.addon.filestore.multiple;

public enum ShardingWriteBehavior {
    roundRobin,
    freeSpace,
}
