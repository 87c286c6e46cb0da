package org.jalrenor.repomd.pypi;

/**
 * The caller may not read what the request asks for.
 */
public class PypiAuthorizationException extends Exception {

    public PypiAuthorizationException(String message) {
        super(message);
    }
}
