/*
 * Copies a source stream byte by byte into a temporary file under the temp work directory and
 * tracks how far the copy has got. Several legs can then each read the file independently. Legs
 * call read to advance the copy when they run ahead of it, and they read the file themselves. Once
 * the source ends, both streams are closed and further calls return -1.
 */
package org.talleto.addon.filestore.multiple.concurrent.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talleto.common.ArtifactoryHome;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentFileIntputStream {

    private static final Logger log = LoggerFactory.getLogger(ConcurrentFileIntputStream.class);
    
    private FileOutputStream outputStream;
    private File bufferFile;
    /**
     * A copy-on-write list, so legs can be added and removed from different threads without
     * external locking.
     */
    private List<ConcurrentFileInputStreamLeg> legs = new CopyOnWriteArrayList<>();
    /**
     * Volatile because legs read it outside any lock when deciding whether to copy more. -1 means
     * no byte has been written yet.
     */
    private volatile int streamPosition = -1;
    private InputStream in;
    private boolean open = true;

    public ConcurrentFileIntputStream(InputStream in) {
        try {
            this.in = in;
            File tempDir = new File(ArtifactoryHome.get().getTempWorkDir(), "concurrent-input-stream");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            this.bufferFile = FilePersistenceHelper.createTempBinFile(tempDir);
            bufferFile.createNewFile();
            outputStream = new FileOutputStream(bufferFile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to init ConcurrentFileInputStream", e);
        }
    }

    public ConcurrentFileInputStreamLeg createLeg() {
        log.debug("Adding inputStream leg to concurrent file intputStream: {}", bufferFile.getPath());
        ConcurrentFileInputStreamLeg leg = new ConcurrentFileInputStreamLeg(this);
        legs.add(leg);
        return leg;
    }

    public int read() throws IOException {
        if (open) {
            int read;
            try {
                read = in.read();
            } catch (IOException e) {
                // On a read failure both streams are closed, and any close failures are attached
                // to the original exception as suppressed ones.
                try {
                    in.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            if (read >= 0) {
                streamPosition++;
                outputStream.write(read);
                return read;
            } else {
                in.close();
                outputStream.flush();
                outputStream.close();
                // Incremented past the last byte index at the end of the stream, so with n bytes
                // it finishes at n.
                streamPosition++;
                // From here on the source and file are never touched, and every later call returns
                // -1.
                open = false;
                return -1;
            }
        } else {
            return -1;
        }
    }

    public List<ConcurrentFileInputStreamLeg> getLegs() {
        return legs;
    }

    public int getStreamPosition() {
        return streamPosition;
    }

    public void removeLeg(ConcurrentFileInputStreamLeg leg) {
        log.debug("Removing inputStream leg to concurrent file intputStream: {}", bufferFile.getPath());
        legs.remove(leg);
    }

    public File getBufferFile() {
        return bufferFile;
    }
}
