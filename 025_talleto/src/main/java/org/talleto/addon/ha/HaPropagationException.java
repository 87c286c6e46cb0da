/*
 * Unchecked exception that carries only a message and no cause.
 */
package org.talleto.addon.ha;

class HaPropagationException extends RuntimeException {
    HaPropagationException(String errorMessage) {
        super(errorMessage);
    }
}
