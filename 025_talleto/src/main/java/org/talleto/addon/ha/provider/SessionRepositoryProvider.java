/*
 * Common contract for building a Spring Session repository whose default inactive interval is the
 * given duration.
 */
package org.talleto.addon.ha.provider;

import org.springframework.session.ExpiringSession;
import org.springframework.session.SessionRepository;

public interface SessionRepositoryProvider {

    SessionRepository<? extends ExpiringSession> createSessionRepository(int sessionDuration);
}
