package org.talleto.addon.filtered.adapters;

/**
 * An exception thrown regarding template security issues.
 */
public class TemplateSecurityException extends RuntimeException {
    /**
     * Unchecked, so methods without throws clauses can raise it.
     */
    public TemplateSecurityException(String message) {
        super(message);
    }

    public TemplateSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
