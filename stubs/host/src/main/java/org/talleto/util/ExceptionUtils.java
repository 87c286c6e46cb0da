// Stand-in for the server core: exception utilities.
package org.talleto.util;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The exception as an unchecked one (itself when it is unchecked); an interruption is kept on the thread.
     */
    public static RuntimeException toRuntimeException(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
