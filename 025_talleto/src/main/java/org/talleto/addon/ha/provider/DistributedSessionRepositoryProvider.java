/*
 * Supplies a session repository backed by the map named sessionMap from HazelcastService, so every
 * repository it creates wraps that same named map. sessionDuration becomes the default maximum
 * inactive interval.
 */
package org.talleto.addon.ha.provider;

import java.util.Map;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.SessionRepository;

public class DistributedSessionRepositoryProvider implements SessionRepositoryProvider {
    private HazelcastService hazelcastService;

    public DistributedSessionRepositoryProvider(HazelcastService hazelcastService) {
        this.hazelcastService = hazelcastService;
    }

    @Override
    public SessionRepository<? extends ExpiringSession> createSessionRepository(int sessionDuration) {
        MapSessionRepository mapSessionRepository = new MapSessionRepository(getMap());
        mapSessionRepository.setDefaultMaxInactiveInterval(sessionDuration);
        return mapSessionRepository;
    }

    private <K, V> Map<K, V> getMap() {
        return hazelcastService.getMap("sessionMap");
    }
}
