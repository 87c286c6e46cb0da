/*
 * Reads one copy of a source stream from the temp file that ConcurrentFileIntputStream writes.
 * Whenever this leg catches up with the copy, it has that object copy more of the source first.
 * position counts the bytes this leg has returned.
 */
package org.talleto.addon.filestore.multiple.concurrent.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ConcurrentFileInputStreamLeg extends InputStream {

    private FileInputStream inputStream;
    private ConcurrentFileIntputStream concurrentFileIntputStream;
    private int position;
    private boolean endOfFile = false;

    public ConcurrentFileInputStreamLeg(ConcurrentFileIntputStream concurrentFileIntputStream) {
        try {
            this.concurrentFileIntputStream = concurrentFileIntputStream;
            this.inputStream = new FileInputStream(concurrentFileIntputStream.getBufferFile());
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int read() throws IOException {
        try {
            // A true result means the source has ended and this leg has already passed the end of
            // the file, so the read reports end of stream.
            if (fillBuffer()) {
                return -1;
            }
            int read = inputStream.read();
            position++;
            return read;
        } catch (Exception e) {
            synchronized (concurrentFileIntputStream) {
                // A failing leg is dropped from the shared leg list before the error propagates.
                concurrentFileIntputStream.removeLeg(this);
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    private boolean fillBuffer() throws IOException {
        // streamPosition is the index of the last byte written, starting at -1. A leg at 0 with
        // nothing written therefore pulls up to 1024 bytes per lock hold until byte 0 exists or
        // the source ends.
        while (!endOfFile && concurrentFileIntputStream.getStreamPosition() < position) {
            synchronized (concurrentFileIntputStream) {
                for (int i = 0; i < 1024; i++) {
                    int read = concurrentFileIntputStream.read();
                    if (read < 0) {
                        endOfFile = true;
                        break;
                    }
                }
            }
        }
        // At the end, streamPosition is one past the last index. A leg at n on an n-byte file
        // reads the file's own end, and only its next call returns -1 here.
        return concurrentFileIntputStream.getStreamPosition() < position;
    }
}
