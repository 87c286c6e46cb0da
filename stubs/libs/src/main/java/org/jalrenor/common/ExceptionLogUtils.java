// Stand-in for the maker's common utilities: logs a failure at debug level with its stack, else as an error line.
package org.jalrenor.common;

import org.slf4j.Logger;

public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
