// Stand-in for the server core: a service told when the cluster's active nodes change.
package org.talleto.addon.ha.interceptor;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface ClusterTopologyListener {

    void clusterTopologyChanged(List<ArtifactoryServer> activeNodes);
}
