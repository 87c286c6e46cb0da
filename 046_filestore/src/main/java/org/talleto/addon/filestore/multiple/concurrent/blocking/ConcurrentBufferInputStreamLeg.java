/*
 * Exposes one reader's view of a ConcurrentBufferInputStream as an InputStream. It tracks this
 * leg's absolute position and blocks on the main stream's monitor until fresh data is loaded.
 */
package org.talleto.addon.filestore.multiple.concurrent.blocking;

import java.io.IOException;
import java.io.InputStream;

public class ConcurrentBufferInputStreamLeg extends InputStream {

	private ConcurrentBufferInputStream mainStream;
	private int legId;
	private long waitTimeout;
	private long position = 0;

	public ConcurrentBufferInputStreamLeg(int legId, ConcurrentBufferInputStream concurrentBufferInputStream, long waitTimeout) {
		this.legId = legId;
		this.mainStream = concurrentBufferInputStream;
		this.waitTimeout = waitTimeout;
	}

	public int getLegId() {
		return this.legId;
	}

	@Override
	public int read() throws IOException {
		byte[] bytes = new byte[1];
		int read = read(bytes, 0, 1);
		if (read < 0) {
			return -1;
		}
		// Masking keeps byte values 128 to 255 from turning into negative results that would look
		// like end of stream.
		return bytes[0] & 0xFF;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		try {
			while (isEndOfBuffer()) {
				synchronized (this.mainStream) {
					// Rechecked under the lock because another leg may have reloaded meanwhile.
					// The last leg to finish reloads and wakes the rest; the others wait up to
					// waitTimeout and then loop.
					if (isEndOfBuffer()) {
						if (this.mainStream.unblockedStreamExist()) {
							this.mainStream.wait(this.waitTimeout);
						} else {
							this.mainStream.reloadBuffer();
							this.mainStream.notifyAll();
						}
					}
				}
			}
			int result = this.mainStream.read(this.legId, bytes, offset, length, this.position);
			if (result >= 0) {
				this.position += result;
			}
			return result;
		} catch (Exception e) {
			// Removing the leg on failure stops the other legs from waiting on it forever.
			remove();
			throw new RuntimeException("Failed to read from stream removing leg from ConcurrentInputStream", e);
		}
	}

	public boolean isEndOfBuffer() {
		if (this.mainStream.getMainStreamPosition() == this.position) {
			return true;
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		remove();
	}

	public void remove() {
		synchronized (this.mainStream) {
			// Moving to the main position makes this leg count as finished before it is dropped.
			this.position = this.mainStream.getMainStreamPosition();
			this.mainStream.removeLeg(this);
			this.mainStream.notifyAll();
		}
	}
}
