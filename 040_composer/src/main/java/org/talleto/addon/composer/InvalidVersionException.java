/*
 * Checked exception raised when neither composer.json nor stored properties provide a version.
 */
package org.talleto.addon.composer;

public class InvalidVersionException extends Exception {

    public InvalidVersionException(String s) {
        super(s);
    }

}
