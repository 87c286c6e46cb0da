// Stand-in for the server core: a name (of a package, a path element) that the server does not accept.
package org.talleto.util;

public class InvalidNameException extends RuntimeException {

    public InvalidNameException(String message) {
        super(message);
    }
}
