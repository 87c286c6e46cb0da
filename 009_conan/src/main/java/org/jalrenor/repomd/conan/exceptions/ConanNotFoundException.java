package org.jalrenor.repomd.conan.exceptions;

/**
 * A recipe, package or revision that the repository doesn't hold.
 */
public class ConanNotFoundException extends RuntimeException {
    public ConanNotFoundException(String message) {
        super(message);
    }
}
