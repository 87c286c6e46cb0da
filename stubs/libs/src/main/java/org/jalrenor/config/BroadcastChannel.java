// Stand-in for the maker's config library: tells the other nodes of a cluster that a shared configuration file changed.
package org.jalrenor.config;

import org.jalrenor.config.wrappers.FileEventType;

public interface BroadcastChannel {

    /**
     * False when a node could not be told.
     */
    boolean notifyConfigChanged(String configName, FileEventType eventType);
}
