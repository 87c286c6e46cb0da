/*
 * Adapts the extractor library's Log interface to an slf4j logger, passing each message, and the
 * throwable where one is given, to the slf4j level of the same name.
 */
package org.talleto.addon.go.util;

import org.jalrenor.build.api.util.Log;
import org.slf4j.Logger;

/**
 * Hands the Go extractor library's log lines to an slf4j logger.
 */
public class LogWrapper implements Log {

    private final Logger logger;

    public LogWrapper(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
