/*
 * Presents one reader's view of the shared chunk buffer as both an InputStream and a BinaryStream.
 * Before copying, each read makes sure the shared chunk holds bytes beyond this leg's position. It
 * waits on the provider's monitor while other legs still have unread bytes, and reloads the chunk
 * itself when none do. It then copies from the provider and advances its own position. Removal and
 * close both detach the leg and wake the waiting legs so they re-evaluate.
 */
package org.talleto.addon.filestore.multiple.concurrent.blocking;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jalrenor.storage.binstore.concurrent.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public class ConcurrentBufferInputBinaryStreamLeg extends InputStream implements BinaryStream {

    private final ConcurrentBufferInputBinaryProviderStream mainStream;
    private int legId;
    /**
     * Milliseconds passed to Object.wait; 0 waits until notified.
     */
    private long waitTimeout;
    private long position = 0;
    private boolean closed;
    
    public ConcurrentBufferInputBinaryStreamLeg(int legId, ConcurrentBufferInputBinaryProviderStream mainStream, long waitTimeout) {
        this.legId = legId;
        this.mainStream = mainStream;
        this.waitTimeout = waitTimeout;
    }

    public int getLegId() {
        return legId;
    }

    @Override
    public int read() throws IOException {
        byte[] bytes = new byte[1];
        int read = read(bytes, 0, 1);
        if (read < 0) return -1;
        // Masking keeps byte values 128 to 255 positive, so a stored byte of -1 becomes 255 rather
        // than the end marker.
        return bytes[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        try {
            while (isEndOfBuffer()) {
                synchronized (mainStream) {
                    // Checked again under the monitor because another leg may have reloaded
                    // between the loop test and taking the lock.
                    if (isEndOfBuffer()) {
                        if (mainStream.unblockedStreamExist()) {
                            // After a wakeup or timeout the loop tests again, so the leg waits
                            // again if no reload happened.
                            mainStream.wait(waitTimeout);
                        } else {
                            mainStream.reloadBuffer();
                            // Wakes the legs waiting for this chunk so they can copy from it.
                            mainStream.notifyAll();
                        }
                    }
                }
            }
            int result = mainStream.read(legId, bytes, offset, length, position);
            if (result >= 0)
                position += result;
            return result;
        } catch (ConcurrentBufferInputStreamException ce) {
            throw new ConcurrentBufferInputStreamException("Failed to read stream from inputStream to buffer", ce);
        } catch (Exception e) {
            // Any other failure detaches this leg, so the other legs stop counting it as having
            // unread bytes.
            remove();
            throw new RuntimeException("Failed to read from stream removing leg from ConcurrentInputStream", e);
        }
    }

    public boolean isEndOfBuffer() {
        return mainStream.getMainStreamPosition() == position;
    }

    public void remove() {
        synchronized (mainStream) {
            // Moving to the end of the current chunk makes this leg count as finished with it,
            // besides clearing its slot.
            position = mainStream.getMainStreamPosition();
            mainStream.removeLeg(this);
            mainStream.notifyAll();
        }
    }

    @Nonnull
    @Override
    public String getSha1() {
        return getBinaryElement().getSha1();
    }

    @Nonnull
    @Override
    public String getSha2() {
        return getBinaryElement().getSha2();
    }
    
    @Nonnull
    @Override
    public String getMd5() {
        return getBinaryElement().getMd5();
    }
    
    @Override
    public BinaryElement getBinaryElement() {
        return mainStream.getBinaryElement();
    }
    
    @Override
    public Map<String, String> getHeaders() {
        return mainStream.getHeaders();
    }

    @Override
    public InputStream getStream() {
        return new ClientStream(this);
    }

    @Override
    public long getLength() {
        return mainStream.getTotalBytesRead();
    }
    
    @Override
    public void close() throws IOException {
        // remove takes the same monitor again, which works because Java monitors are reentrant.
        synchronized (mainStream) {
            closed = true;
            remove();
            mainStream.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
