/*
 * Shares one byte buffer among several leg streams that each read the same bytes at their own
 * pace; the buffer is filled chunk by chunk from a single source stream. Legs call read with their
 * own absolute position. The buffer is refilled only through reloadBuffer, which the legs trigger
 * under this object's monitor once no live leg has unread bytes left in the current chunk. An
 * executor is taken from the ThreadPullManager in the constructor, handed out by getExecutor and
 * returned in close.
 */
package org.talleto.addon.filestore.multiple.concurrent.blocking;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import org.talleto.addon.filestore.multiple.ThreadPullManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentBufferInputStream implements Closeable{

	private final static Logger log = LoggerFactory.getLogger(ConcurrentBufferInputStream.class);

	/**
	 * Indexed by leg id; a slot becomes null when that leg is removed.
	 */
	private final ConcurrentBufferInputStreamLeg[] legs;
	private final ThreadPullManager threadPullManager;
	private final ExecutorService executor;

	private final byte[] buffer;
	private final InputStream in;
	/**
	 * Absolute stream offset just past the last buffered byte; together with bufferStartPosition
	 * it bounds the window [bufferStartPosition, realPosition) that legs may read.
	 */
	private long realPosition = 0;
	private long bufferStartPosition = 0;
	private boolean endOfFile = false;

	public ConcurrentBufferInputStream(InputStream in, int bufferSize, long waitTimeout, int nbLegs, ThreadPullManager threadPullManager) {
		this.threadPullManager = threadPullManager;
		try {
			this.executor = threadPullManager.acquireExecutor();
		} catch (InterruptedException e) {
			log.error("Interrupted while creating buffer executor", e);
			throw new RuntimeException(e);
		}
		this.in = in;
		this.buffer = new byte[bufferSize];
		this.legs = new ConcurrentBufferInputStreamLeg[nbLegs];
		for (int i = 0; i < nbLegs; i++) {
			this.legs[i] = new ConcurrentBufferInputStreamLeg(i, this, waitTimeout);
		}
		// The first chunk is read eagerly, so legs see data before any of them calls read.
		reloadBuffer();
	}

	public ConcurrentBufferInputStreamLeg[] getLegs() {
		return this.legs;
	}

	public void reloadBuffer() {
		try {
			int read = this.in.read(this.buffer, 0, this.buffer.length);
			log.trace("Reload Buffer {}: {}, {}, {}, {}", this.buffer.length, read, this.bufferStartPosition, this.realPosition, this.endOfFile);

			if (read < 0) {
				this.endOfFile = true;
			}
			// The window slides forward, with the old end becoming the new start: with bufferSize
			// 8, a full read moves [8,16) to [16,24).
			this.bufferStartPosition = this.realPosition;
			this.realPosition += read;
		} catch (Exception e) {
			throw new RuntimeException("Failed to read " + this.buffer.length + " bytes stream from inputStream to buffer", e);
		}
	}

	public int read(int legId, byte[] bytes, int offset, int length, long position) {

		// A position at or past the window end means end of data only once the source is
		// exhausted; otherwise the leg has run ahead of the buffer.
		if (position >= this.realPosition) {
			if (this.endOfFile) {
				return -1;
			} else {
				throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (this.realPosition-(this.realPosition % this.buffer.length)) + " - " + this.realPosition+")");
			}
		}

		if (position < this.bufferStartPosition) {
			throw new RuntimeException("Invalid read position:" + position + " expecting value between (" + (this.realPosition-(this.realPosition % this.buffer.length)) + " - " + this.realPosition+")");
		}

		//reading inside buffer
		int startByte = (int)(position -this.bufferStartPosition);
		// Copies no more than the window holds: window [16,24), position 20 and length 10 give
		// startByte 4 and newLength 4.
		int newLength = (int) Math.min(length, this.realPosition - position);

		log.trace("Leg {}: {}, {}, {}, {}, {}", legId, startByte, bytes.length, offset, length, newLength);

		long startBefore = this.bufferStartPosition;
		long realBefore = this.realPosition;
		try {
			System.arraycopy(this.buffer, startByte, bytes, offset, newLength);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("Array Copy on Leg: " + legId + ": " +
					startByte + ", " + bytes.length + ", " + offset + ", " + length + ", " + newLength + ", " + position + "\n" +
					"Buffer Before: " + startBefore + ", " + realBefore + "\n" +
					"Buffer: " + this.buffer.length + ", " + this.bufferStartPosition + ", " + this.realPosition + ", " + this.endOfFile
					, e);
		}
		return newLength;
	}

	/**
	 * Null slots are skipped, so a removed leg never keeps the others waiting for a reload.
	 */
	public boolean unblockedStreamExist() {
		for (ConcurrentBufferInputStreamLeg leg : this.legs) {
             if (leg != null && !leg.isEndOfBuffer())
             	return true;                
        }
        return false;
	}

	public void removeLeg(ConcurrentBufferInputStreamLeg concurrentBufferInputStreamLeg) {
		this.legs[concurrentBufferInputStreamLeg.getLegId()] = null;
	}

	public long getMainStreamPosition() {
		return this.realPosition;
	}

	@Override
	public void close() throws IOException {
		// Both the source close and the executor release are attempted even if the first fails;
		// the last error seen is wrapped and rethrown.
		Exception err = null;
		try {
			this.in.close();
		} catch (IOException e) {
			log.error("Error closing stream", e);
			err = e;
		}
		try {
			this.threadPullManager.releaseExecutor(this.executor);
		} catch (InterruptedException e) {
			log.error("Interrupted while closing executor", e);
			err = e;
		}
		if (err != null) {
			throw new IOException(err);
		}
	}

   public ExecutorService getExecutor() {
 	return this.executor;
   }
}
