// Stand-in for the maker's binary-store library: the content read differs in length from the length the client gave.
package org.jalrenor.storage.binstore.providers.tools;

import java.io.IOException;

public class StreamLengthMissMatchException extends IOException {

    public StreamLengthMissMatchException(String message) {
        super(message);
    }
}
