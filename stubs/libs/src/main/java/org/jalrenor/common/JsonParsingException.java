// Stand-in for the maker's common library: JSON that could not be parsed.
package org.jalrenor.common;

public class JsonParsingException extends RuntimeException {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
