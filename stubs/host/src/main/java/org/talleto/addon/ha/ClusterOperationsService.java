// Stand-in for the server core: tells the cluster topology listeners which nodes are active.
package org.talleto.addon.ha;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface ClusterOperationsService {

    void clusterTopologyChanged(List<ArtifactoryServer> activeNodes);
}
