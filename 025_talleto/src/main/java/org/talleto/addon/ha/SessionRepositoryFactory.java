/*
 * Picks the session repository provider from the configured distribution type. distributed uses
 * Hazelcast through the given service, db uses the database, and any other value falls back to a
 * JVM-local provider. The private constructor keeps the class from being instantiated.
 */
package org.talleto.addon.ha;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.provider.DbSessionRepositoryProvider;
import org.talleto.addon.ha.provider.DistributedSessionRepositoryProvider;
import org.talleto.addon.ha.provider.LocalSessionRepositoryProvider;
import org.talleto.addon.ha.provider.MapProviderTypeEnum;
import org.talleto.addon.ha.provider.SessionRepositoryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SessionRepositoryFactory {

    private SessionRepositoryFactory() {
    }

    private static final Logger log = LoggerFactory.getLogger(SessionRepositoryFactory.class);

    public static SessionRepositoryProvider create(HazelcastService hazelcastService) {
        MapProviderTypeEnum mapProviderTypeEnum = MapProviderTypeEnum.getDistributionType();
        // The Hazelcast service is passed on only in the distributed case; the db and local
        // providers are built without it.
        switch (mapProviderTypeEnum) {
            case distributed:
                log.info("Initializing distributed cache provider");
                return new DistributedSessionRepositoryProvider(hazelcastService);
            case db:
                log.info("Using database as cache provider");
                return new DbSessionRepositoryProvider();
            default:
                log.info("Initializing JVM cache provider");
                return new LocalSessionRepositoryProvider();
        }
    }
}
