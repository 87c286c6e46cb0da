/*
 * Chooses a distribution strategy bean by name. The direct strategy is used unless replicator use
 * is enabled in configuration, a replicator is active, and the file meets the configured minimum
 * size. Only when all three hold is the replicator strategy returned.
 */
package org.talleto.addon.distribution.strategy;

import java.util.Map;

import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.common.ConstantValues;
import org.talleto.resource.ResourceStreamHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributionStrategyResolver {

    private static final Logger log = LoggerFactory.getLogger(DistributionStrategyResolver.class);

    private static final String DIRECT_DEPLOY_DISTRIBUTION_STRATEGY = "directDeployDistributionStrategy";
    private static final String REPLICATOR_DEPLOY_DISTRIBUTION_STRATEGY = "replicatorDeployDistributionStrategy";

    @Autowired
    private ReplicatorService replicatorService;

    /**
     * Spring fills this map with every DistributionStrategy bean keyed by bean name. The constants
     * above must match those names, or get returns null.
     */
    @Autowired
    Map<String, DistributionStrategy> strategies;

    public void setReplicatorService(ReplicatorService replicatorService) {this.replicatorService = replicatorService;}

    public DistributionStrategy getDistributionStrategy(ResourceStreamHandle artifactStreamHandle) {
        if (!ConstantValues.enableReplicatorUse.getBoolean()) {
            log.debug("Replicator use disabled. Using direct distribution strategy");
            return strategies.get(DIRECT_DEPLOY_DISTRIBUTION_STRATEGY);
        }
        // Falling back is logged as an error, since replicator use was enabled but no replicator
        // is active.
        if (!replicatorService.hasActiveReplicator()) {
            log.error("Replicator distribution policy requested but no replicator has been registered. Using direct distribution strategy instead");
            return strategies.get(DIRECT_DEPLOY_DISTRIBUTION_STRATEGY);
        }
        // The minimum is inclusive: with a minimum of 1000 bytes, a 999-byte file goes direct and
        // a 1000-byte file uses the replicator.
        if (artifactStreamHandle.getSize() < ConstantValues.minReplicatorUseFileSizeInBytes.getLong()) {
            log.debug("File too small for replicator strategy. Using direct distribution strategy instead");
            return strategies.get(DIRECT_DEPLOY_DISTRIBUTION_STRATEGY);
        }
        log.debug("Using Replicator distribution strategy");
        return strategies.get(REPLICATOR_DEPLOY_DISTRIBUTION_STRATEGY);
    }
}
