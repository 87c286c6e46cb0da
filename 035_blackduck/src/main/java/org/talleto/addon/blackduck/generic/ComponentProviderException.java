/*
 * Checked exception that component-provider lookups throw, carrying a message, an underlying
 * cause, or both.
 */
package org.talleto.addon.blackduck.generic;

public class ComponentProviderException extends Exception {
    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public ComponentProviderException(Throwable t) {
        super(t);
    }

    public ComponentProviderException(String message, Throwable t) {
        super(message, t);
    }

    public ComponentProviderException(String message) {
        super(message);
    }
}
