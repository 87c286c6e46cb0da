package org.talleto.addon.ha.cluster;

import java.util.List;

import org.talleto.addon.ha.ClusterOperationsService;
import org.talleto.addon.ha.interceptor.ClusterTopologyListener;
import org.talleto.config.CentralConfigKey;
import org.talleto.repo.interceptor.Interceptors;
import org.talleto.spring.Reloadable;
import org.talleto.state.model.ArtifactoryStateManager;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.springframework.stereotype.Service;

/**
 * Service for distributing cluster level operations/calls to all registered listeners
 */
@Service
@Reloadable(beanClass = ClusterOperationsService.class, initAfter = ArtifactoryStateManager.class, listenOn = CentralConfigKey.none)
public class ClusterOperationsServiceImpl extends Interceptors<ClusterTopologyListener>
        implements ClusterOperationsService {

    /**
     * Notifies all registered listeners of the current active nodes.
     *
     * @param activeNodes - All the active nodes.
     */
    public void clusterTopologyChanged(List<ArtifactoryServer> activeNodes) {
        // Listeners run one after another on the caller's thread. An exception from one ends the
        // loop, and later listeners are not notified.
        for (ClusterTopologyListener listener : this) {
            listener.clusterTopologyChanged(activeNodes);
        }
    }
}
