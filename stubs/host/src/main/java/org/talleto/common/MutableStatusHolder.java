// Stand-in for the server core: a status holder that callers fill in.
package org.talleto.common;

import org.talleto.api.common.BasicStatusHolder;

public class MutableStatusHolder extends BasicStatusHolder {

    public void error(String message, Throwable throwable, org.slf4j.Logger logger) {
        error(message, 500, throwable, logger);
    }

    /**
     * Logs the warning (the stand-in records errors only).
     */
    public void warn(String message, org.slf4j.Logger logger) {
        if (logger != null) {
            logger.warn(message);
        }
    }
}
