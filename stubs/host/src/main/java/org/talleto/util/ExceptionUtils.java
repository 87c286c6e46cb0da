// Stand-in for the server core: helpers for exceptions (the root cause of one, an unchecked one of any).
package org.talleto.util;

public abstract class ExceptionUtils {

    /**
     * The last exception of the cause chain (the throwable itself when it has no cause).
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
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
