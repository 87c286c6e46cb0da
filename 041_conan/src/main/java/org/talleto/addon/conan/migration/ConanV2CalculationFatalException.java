/*
 * Checked exception signalling that migrating one Conan package root failed.
 */
package org.talleto.addon.conan.migration;

public class ConanV2CalculationFatalException extends Exception {

    public ConanV2CalculationFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
