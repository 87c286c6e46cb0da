// Stand-in for the server core: a mail that could not be sent.
package org.talleto.util;

public class EmailException extends Exception {

    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
