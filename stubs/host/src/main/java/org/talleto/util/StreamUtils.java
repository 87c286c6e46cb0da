// Stand-in for the server core: closing streams quietly.
package org.talleto.util;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StreamUtils {
    private static final Logger log = LoggerFactory.getLogger(StreamUtils.class);

    /**
     * Closes the stream if there is one; a failure is logged, not thrown.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.debug("Could not close {}: {}", closeable, e.getMessage());
        }
    }
}
