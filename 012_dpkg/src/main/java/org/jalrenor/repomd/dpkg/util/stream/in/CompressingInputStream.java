/*
 * Turns a plain source stream into its compressed bytes on demand. Each read that finds the buffer
 * drained pulls up to 8192 source bytes through the subclass's compressor into an in-memory
 * buffer, then hands out whatever the compressor has emitted so far. When the source ends, closing
 * the compressor flushes its remaining output into the buffer; once that is drained, reads return
 * -1.
 */
package org.jalrenor.repomd.dpkg.util.stream.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the compressed form of its source, compressing as it is read (nothing is held but one chunk).
 */
abstract class CompressingInputStream extends InputStream {

    private final InputStream source;
    private final Buffer compressed = new Buffer();
    private final OutputStream compressor;
    private final byte[] chunk = new byte[8192];
    private int position;
    private boolean sourceDone;

    CompressingInputStream(InputStream source) throws IOException {
        this.source = source;
        this.compressor = compressor(compressed);
    }

    protected abstract OutputStream compressor(OutputStream target) throws IOException;

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        return read < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // This loops because a compressor may hold a whole chunk internally and emit nothing for
        // it. Resetting is only done once every buffered byte has been handed out.
        while (position >= compressed.size() && !sourceDone) {
            compressed.reset();
            position = 0;
            int read = source.read(chunk);
            if (read < 0) {
                compressor.close();
                sourceDone = true;
            } else {
                compressor.write(chunk, 0, read);
            }
        }
        int available = compressed.size() - position;
        if (available <= 0) {
            return -1;
        }
        int count = Math.min(available, length);
        System.arraycopy(compressed.bytes(), position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Exposes the internal array so reads copy straight from it without the copy toByteArray
     * makes.
     */
    private static class Buffer extends ByteArrayOutputStream {
        byte[] bytes() {
            return buf;
        }
    }
}
