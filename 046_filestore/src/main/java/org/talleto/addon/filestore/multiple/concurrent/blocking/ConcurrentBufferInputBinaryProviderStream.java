/*
 * Reads a source stream chunk by chunk into one shared byte array, so several leg readers can
 * consume the same bytes without each of them reading the source. Each leg keeps its own position
 * and copies from the array through read. read accepts only positions in the window from
 * bufferStartPosition to realPosition. A leg calls reloadBuffer under this object's monitor only
 * when no other registered open leg still has unread bytes in the current chunk. So those legs all
 * finish a chunk before it is overwritten. The checksum and element getters answer only after the
 * source has reported its end.
 */
package org.talleto.addon.filestore.multiple.concurrent.blocking;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.concurrent.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentBufferInputBinaryProviderStream implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ConcurrentBufferInputBinaryProviderStream.class);
    /**
     * Indexed by leg id. A slot becomes null when its leg is removed, and null slots are skipped
     * when deciding whether to reload.
     */
    private final ConcurrentBufferInputBinaryStreamLeg[] legs;
    private final ExecutorService executor;
    private final byte[] buffer;
    private final BinaryStream in;
    /**
     * Absolute source offset just past the last loaded byte. Together with bufferStartPosition it
     * bounds the positions that read accepts.
     */
    private long realPosition = 0;
    private long bufferStartPosition = 0;
    private boolean endOfFile = false;
    
    public ConcurrentBufferInputBinaryProviderStream(BinaryStream in, int bufferSize, long waitTimeout, int nbLegs, ExecutorService executor) {
        this.executor = executor;
        this.in = in;
        buffer = new byte[bufferSize];
        legs = new ConcurrentBufferInputBinaryStreamLeg[nbLegs];
        for (int i = 0; i < nbLegs; i++) {
            legs[i] = new ConcurrentBufferInputBinaryStreamLeg(i, this, waitTimeout);
        }
        // The first chunk is loaded eagerly, so legs, which all start at position 0, can read at
        // once without triggering a reload.
        reloadBuffer();
    }
    
    public ConcurrentBufferInputBinaryStreamLeg[] getLegs() {
        return legs;
    }

    public void reloadBuffer() {
        try {
            // One read may fill fewer bytes than the array holds. realPosition advances by the
            // count returned, so the valid part of the buffer is whatever this call filled.
            int read = in.getStream().read(buffer, 0, buffer.length);
            log.trace("Reload Buffer {}: {}, {}, {}, {}", buffer.length, read, bufferStartPosition, realPosition, endOfFile);
            if (read < 0) endOfFile = true;
            // The new chunk begins where the previous one ended. With a 4-byte buffer and full
            // reads, the first reload gives the window 0 to 4 and the second 4 to 8.
            bufferStartPosition = realPosition;
            realPosition += read;
        } catch (Exception e) {
            throw new ConcurrentBufferInputStreamException(
                    "Failed to read " + buffer.length + " bytes stream from inputStream to buffer", e);
        }
    }

    public int read(int legId, byte[] bytes, int offset, int length, long position) {
        // A position at or beyond the loaded end gets -1 only after the source has ended;
        // otherwise it is treated as an error.
        if (position >= realPosition) {
            if (endOfFile) return -1;
            throw new RuntimeException(
                    "Invalid read position:" + position + " expecting value between " + "(" +
                            (realPosition - (realPosition % buffer.length)) + " - " + realPosition + ")");
        }
        // Positions before the current chunk refer to bytes that have already been overwritten, so
        // they cannot be served.
        if (position < bufferStartPosition) {
            throw new RuntimeException(
                    "Invalid read position:" + position + " expecting value between " + "(" +
                            (realPosition - (realPosition % buffer.length)) + " - " + realPosition + ")");
        }
        int startByte = (int) (position - bufferStartPosition);
        // Copies are clipped to the loaded data. With a window of 0 to 4, a request for 10 bytes
        // at position 2 starts at index 2 and returns 2.
        int newLength = (int) Math.min(length, realPosition - position);
        log.trace("Leg {}: {}, {}, {}, {}, {}", legId, startByte, bytes.length, offset, length, newLength);
        long startBefore = bufferStartPosition;
        long realBefore = realPosition;
        try {
            System.arraycopy(buffer, startByte, bytes, offset, newLength);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException("Array Copy on Leg: " + legId + ": " + startByte + ", " + bytes.length + ", " + offset + ", " + length + ", " + newLength + ", " + position + "\nBuffer Before: " + startBefore + ", " + realBefore + "\nBuffer: " + buffer.length + ", " + bufferStartPosition + ", " + realPosition + ", " + endOfFile, e);
        }
        return newLength;
    }
    
    /**
     * Legs use this to choose between waiting for others and reloading the chunk themselves.
     */
    public boolean unblockedStreamExist() {
        for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
            if (leg != null && !leg.isClosed() && !leg.isEndOfBuffer()) {
                return true;
            }
        }
        return false;
    }
    
    public void removeLeg(ConcurrentBufferInputBinaryStreamLeg leg) {
        // The leg id is the array index set in the constructor, so the slot can be cleared
        // directly.
        legs[leg.getLegId()] = null;
    }

    public long getMainStreamPosition() {
        return realPosition;
    }
    
    @Override
    public void close() throws IOException {
        // The source is closed only once it has reported its end; closing earlier leaves it open.
        if (endOfFile) {
            try {
                IOUtils.closeQuietly(in);
            } catch (Exception e) {
                // Ignore
            }
        }
        synchronized (this) {
            for (ConcurrentBufferInputBinaryStreamLeg leg : legs) {
                if (leg != null && !leg.isClosed()) {
                    return;
                }
            }
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public String getSha1() {
        // Digests come from the source and are refused until the source has reported its end.
        if (endOfFile) return in.getSha1();
        throw new IllegalStateException("Sha1 info is only available after successful read of the entire stream");
    }
    
    public String getSha2() {
        if (endOfFile) return in.getSha2();
        throw new IllegalStateException("Sha2 info is only available after successful read of the entire stream");
    }

    public String getMd5() {
        if (endOfFile) return in.getMd5();
        throw new IllegalStateException("Md5 info is only available after successful read of the entire stream");
    }

    public BinaryElement getBinaryElement() {
        if (endOfFile) return in.getBinaryElement();
        throw new IllegalStateException("Binary info is only available after successful read of the entire stream");
    }

    /**
     * Unlike the getters above, headers and length come from the source without any end-of-stream
     * check.
     */
    public Map<String, String> getHeaders() {
        return in.getBinaryElement().getHeaders();
    }
    
    public long getTotalBytesRead() {
        return in.getLength();
    }
}
