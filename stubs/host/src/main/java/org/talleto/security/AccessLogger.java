// Stand-in for the server core: the access log (logged by the logger "org.talleto.security.AccessLogger").
package org.talleto.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccessLogger {

    private static final Logger log = LoggerFactory.getLogger(AccessLogger.class);

    public static void approved(String message) {
        log.info("[ACCEPTED] {}", message);
    }

    public static void denied(String message) {
        log.info("[DENIED] {}", message);
    }

    public static void buildDelete(String buildName) {
        approved("Deleted build '" + buildName + "'");
    }

    public static void disapproved(String message) {
        log.info("[DISAPPROVED] {}", message);
    }

    public static void created(String message) {
        log.info("[CREATED] {}", message);
    }

    public static void updated(String message) {
        log.info("[UPDATED] {}", message);
    }

    public static void deleted(String message) {
        log.info("[DELETED] {}", message);
    }
}
