// Stand-in for the server core: a stream handle over a text (UTF-8).
package org.talleto.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.talleto.resource.ResourceStreamHandle;

public class StringResourceStreamHandle implements ResourceStreamHandle {

    private final byte[] bytes;
    private final InputStream inputStream;

    public StringResourceStreamHandle(String text) throws IOException {
        bytes = text.getBytes(StandardCharsets.UTF_8);
        inputStream = new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public void close() {
    }
}
