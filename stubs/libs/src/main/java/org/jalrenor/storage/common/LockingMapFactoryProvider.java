// Stand-in for the maker's storage library: hands out the guards that serialise work on one key (cluster-wide in HA).
package org.jalrenor.storage.common;

public interface LockingMapFactoryProvider {

    <K> ConflictsGuard<K> getConflictsGuard();
}
