// Stand-in for the server core: an open stream on the content of a resource.
package org.talleto.resource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class ResourceStreamHandle implements Closeable {

    private final InputStream inputStream;
    private final long size;

    public ResourceStreamHandle(InputStream inputStream, long size) {
        this.inputStream = inputStream;
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
            // closing quietly, as the core does
        }
    }
}
