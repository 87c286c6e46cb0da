// Stand-in for the maker's binary-store library: reading the client's upload failed (the client's fault, not the provider's).
package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;

public class ClientInputStreamException extends IOException {

    public ClientInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
