/*
 * A checked exception that carries only a message.
 */
package org.talleto.addon.yum.virtual.index.exception;

public class YumVirtualIndexSkipRepo extends Exception {

    public YumVirtualIndexSkipRepo(String message) {
        super(message);
    }
}
