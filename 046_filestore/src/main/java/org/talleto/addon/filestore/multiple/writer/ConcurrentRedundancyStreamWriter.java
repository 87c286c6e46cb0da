/*
 * Copies the input into every output stream in parallel on an executor supplied by the caller, one
 * buffer-sized chunk at a time, with one write task per stream for each chunk.
 */
package org.talleto.addon.filestore.multiple.writer;

import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.talleto.storage.binstore.binary.providers.base.BinaryProviderBase;
import org.talleto.storage.binstore.binary.providers.base.BinaryStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentRedundancyStreamWriter extends AbstractStreamWriter {

    private static final Logger log = LoggerFactory.getLogger(ConcurrentRedundancyStreamWriter.class);

    /**
     * Shared by all write tasks, so it must not be refilled while any task for the current chunk
     * is still running.
     */
    private byte[] buffer;
    private ExecutorService executorService;

    public ConcurrentRedundancyStreamWriter(BinaryStream inputStream, List<BinaryProviderBase> providers,ExecutorService executorService, int bufferSize) {
        super(inputStream,providers);
        buffer = new byte[bufferSize];
        this.executorService = executorService;
    }

    @Override
    protected void streamToTempFile() {
        try {
            int bytes;
            ArrayList<Future<Boolean>> futures = Lists.newArrayList();
            // The loop stops at end of stream, when read returns -1. For example, with an
            // 8192-byte buffer and a 20000-byte file, reads might return 8192, 8192 and 3616
            // before -1.
            while ((bytes = inputStream.getStream().read(buffer)) > 0) {
                futures.clear();
                for (OutputStream outputStream : outputStreams) {
                    // A copy of the count, because the lambda can only capture an effectively
                    // final local.
                    int finalBytes = bytes;
                    Future<Boolean> future = executorService.submit(() -> {
                        outputStream.write(buffer, 0, finalBytes);
                        return true;
                    });
                    futures.add(future);
                }
                // Wait for every output to finish before the buffer is refilled
                for (Future<Boolean> future : futures) {
                    // get rethrows a failed write as an ExecutionException, which the catch below
                    // logs and turns into a RuntimeException.
                    future.get();
                }
                futures.clear();
            }

        } catch (Exception e) {
            log.error("Failed to stream the input stream into the multi output streams", e);
            throw new RuntimeException("Failed to stream the input stream into the multi output streams", e);
        }finally {
            // Closes all streams whether or not the copy succeeded, so the temp files are closed
            // both before persistence and after a failure.
            close();
        }
    }
}
