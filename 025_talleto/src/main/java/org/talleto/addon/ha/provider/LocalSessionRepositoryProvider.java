/*
 * Supplies a session repository over a fresh ConcurrentHashMap on each call, so sessions stay in
 * this JVM and each repository starts empty. sessionDuration becomes the default maximum inactive
 * interval.
 */
package org.talleto.addon.ha.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.SessionRepository;

public class LocalSessionRepositoryProvider implements SessionRepositoryProvider {

    @Override
    public SessionRepository<? extends ExpiringSession> createSessionRepository(int sessionDuration) {
        MapSessionRepository mapSessionRepository = new MapSessionRepository(getMap());
        mapSessionRepository.setDefaultMaxInactiveInterval(sessionDuration);
        return mapSessionRepository;
    }

    private <K, V> Map<K, V> getMap() {
        return new ConcurrentHashMap<>();
    }


}
