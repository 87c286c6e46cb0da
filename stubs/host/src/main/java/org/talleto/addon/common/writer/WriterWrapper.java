// Stand-in for the server core: a stream that a distribution streams its progress and result to, by an id that the
// replicator's progress reports name.
package org.talleto.addon.common.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WriterWrapper implements Closeable {

    private final String id = UUID.randomUUID().toString();
    private final OutputStream outputStream;

    public WriterWrapper(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public String getId() {
        return id;
    }

    /**
     * Writes the text (UTF-8) and a line end, and flushes it to the client.
     */
    public synchronized void write(String text) throws IOException {
        outputStream.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
