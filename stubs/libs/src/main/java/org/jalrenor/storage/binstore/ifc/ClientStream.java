// Stand-in for the maker's binary-store library: the stream handed to a provider for a client's upload: a failure reading it is the client's
// (ClientInputStreamException), not the provider's.
package org.jalrenor.storage.binstore.ifc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClientStream extends FilterInputStream {

    public ClientStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            throw new ClientInputStreamException("Failed to read the client's stream: " + e.getMessage(), e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (IOException e) {
            throw new ClientInputStreamException("Failed to read the client's stream: " + e.getMessage(), e);
        }
    }
}
