/*
 * Copies the input into every output stream on the calling thread, writing each buffer-sized chunk
 * to each stream in turn before reading the next.
 */
package org.talleto.addon.filestore.multiple.writer;

import java.io.OutputStream;
import java.util.List;

import org.talleto.storage.binstore.binary.providers.base.BinaryProviderBase;
import org.talleto.storage.binstore.binary.providers.base.BinaryStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleThreadRedundancyStreamWriter extends AbstractStreamWriter {
    private static final Logger log = LoggerFactory.getLogger(SingleThreadRedundancyStreamWriter.class);

    private byte[] buffer;

    public SingleThreadRedundancyStreamWriter(BinaryStream inputStream, List<BinaryProviderBase> providers, int bufferSize) {
        super(inputStream, providers);
        buffer = new byte[bufferSize];
    }

    @Override
    protected void streamToTempFile() {
        try {
            int bytes;
            // A read of -1 ends the loop. A zero-length buffer also ends it at once, since such a
            // read returns 0.
            while ((bytes = inputStream.getStream().read(buffer)) > 0) {
                for (OutputStream outputStream : outputStreams) {
                    outputStream.write(buffer, 0, bytes);
                }
            }
        } catch (Exception e) {
            // The first failing write stops the copy for all streams; the error is logged and
            // rethrown unchecked.
            log.error("Failed to stream the input stream into the multi output streams", e);
            throw new RuntimeException("Failed to stream the input stream into the multi output streams", e);
        }finally {
            // Closing here means persistFiles works on temp files that are fully written and
            // closed.
            close();
        }
    }
}
