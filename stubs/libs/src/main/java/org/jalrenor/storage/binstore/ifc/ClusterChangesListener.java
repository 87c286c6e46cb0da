// Stand-in for the maker's binary-store library: told the active nodes whenever the cluster changes.
package org.jalrenor.storage.binstore.ifc;

import java.util.List;

public interface ClusterChangesListener {

    void clusterChanged(List<ClusterNode> activeNodes);
}
