// Stand-in for the maker's binary-store library: what the host program tells the binary store (background work allowed, locks, which checksums it still uses).
package org.jalrenor.storage.binstore.ifc;

import java.util.Properties;

import org.jalrenor.storage.common.LockingMapFactoryProvider;

public interface BinaryStoreContext {

    /**
     * Whether background tasks (e.g. the eventual provider's upload) may run on this node.
     */
    boolean canRunBackgroundTasks(String providerId);

    LockingMapFactoryProvider getLockingMapFactoryProvider();

    /**
     * Whether the host still holds a file with this SHA-1.
     */
    boolean exists(String sha1);

    /**
     * The HA node's properties (node.id, ...), empty when there is no HA.
     */
    Properties getHaProperties();
}
