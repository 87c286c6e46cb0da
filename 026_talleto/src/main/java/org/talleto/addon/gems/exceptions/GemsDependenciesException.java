/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package org.talleto.addon.gems.exceptions;

public class GemsDependenciesException extends RuntimeException {

    public GemsDependenciesException(String message) {
        super(message);
    }

}
