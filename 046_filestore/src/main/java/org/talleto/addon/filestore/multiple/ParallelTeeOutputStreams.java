package org.talleto.addon.filestore.multiple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.talleto.storage.binstore.service.FileBinaryProvider;

/**
 * Gets a list of files and does the exact same operation on each one of them, in separate threads.
 */
public class ParallelTeeOutputStreams {



    public static class ProviderAndTempFile {
        final FileBinaryProvider provider;
        File tempFile = null;

        IOException somethingWrong = null;

        public FileBinaryProvider getProvider() {
            return provider;
        }

        public File getTempFile() {
            return tempFile;
        }

        /**
         * Just clears the internal temp file reference. The file still exists!
         */
        public void clearTempFile() {
            tempFile = null;
        }

        public IOException getSomethingWrong() {
            return somethingWrong;
        }

        public void setSomethingWrong(IOException somethingWrong) {
            this.somethingWrong = somethingWrong;
        }

        public ProviderAndTempFile(FileBinaryProvider provider) throws IOException {
            this.provider = provider;
            // Only create a temp file when the provider is accessible
            if (provider.isAccessible()) {
                this.tempFile = provider.createTempFile();
            }
        }
    }

    interface Do {
        void call(FileOutputStream os) throws IOException;
    }

    static class DoWrite implements Do {
        final byte b[];
        final int off;
        final int len;

        DoWrite(byte[] b, int off, int len) {
            // The caller may reuse its buffer once write returns while this command is still
            // queued, so the whole array is copied. off and len then index into the copy, so off
            // 10, len 5 on a 4096-byte buffer still copies 4096 bytes.
            this.b = b.clone();
            this.off = off;
            this.len = len;
        }

        @Override
        public void call(FileOutputStream os) throws IOException {
            os.write(b, off, len);
        }
    }

    static class DoWriteByte implements Do {
        final int b;

        DoWriteByte(int b) {
            this.b = b;
        }

        @Override
        public void call(FileOutputStream os) throws IOException {
            os.write(b);
        }
    }

    static class DoFlush implements Do {
        @Override
        public void call(FileOutputStream os) throws IOException {
            os.flush();
        }
    }

    static class DoClose implements Do {
        @Override
        public void call(FileOutputStream os) throws IOException {
            os.close();
        }
    }

    /**
     * Creates the file Output Stream in its own writer Thread.
     */
    static class FileOutputStreamWithQueue {
        private final ProviderAndTempFile providerAndTempFile;
        private final BlockingQueue<Do> queue;
        private final Thread consumer;
        private boolean closed = false;

        /**
         * The temp file must be non-null: it is opened on the writer thread and its name is used
         * for the thread name.
         */
        FileOutputStreamWithQueue(ProviderAndTempFile pAndTemp) {
            this.providerAndTempFile = pAndTemp;
            // Four slots per file bound how far the caller can run ahead of a slow writer thread
            // before add() has to wait.
            queue = new ArrayBlockingQueue<>(4);
            consumer = new Thread(() -> {
                try (FileOutputStream os = new FileOutputStream(providerAndTempFile.tempFile)) {
                    // The loop ends only once close() has set closed and every queued command has
                    // run. The DoClose queued after that flag gives a blocked take() something to
                    // return.
                    while (!closed || !queue.isEmpty()) { // till closed and drained
                        // Take next command
                        try {
                            // Blocks until the next command is available
                            Do call = queue.take();
                            // Fire it
                            call.call(os);
                        } catch (InterruptedException ex) {
                            // Interruption becomes an IOException so it is recorded in
                            // somethingWrong like any write failure.
                            throw new IOException("Got interrupted writing", ex);
                        }
                    }
                } catch (IOException e) {
                    // The failure is recorded, not thrown, because this runs on the writer thread.
                    // execute() stops feeding a file once this is set.
                    providerAndTempFile.somethingWrong = e;
                }
            }, "par-file-writer-" + providerAndTempFile.tempFile.getName());
        }

        void add(Do call) throws IOException {
            try {
                // Will block eventually so there won't be too many bytes requests pending
                if (!queue.offer(call, 5, TimeUnit.SECONDS))
                    throw new IOException("Timed out sending " + call.getClass().getSimpleName() + " to the Output Stream");
            } catch (InterruptedException ex) {
                throw new IOException("Got interrupted sending " + call.getClass().getSimpleName() + " to the Output Stream", ex);
            }
        }

        void close() throws IOException {
            try {
                // Set first, so a writer still draining ends even if queuing the finishing commands times out
                closed = true;
                // Try to execute finishing commands before closing the stream
                add(new DoFlush());
                add(new DoClose());
                // Waits up to 5 seconds for the writer thread to finish.
                consumer.join(5000);
                if (consumer.isAlive())
                    throw new IOException("Timed out closing Output Stream");
            } catch (InterruptedException ex) {
                throw new IOException("Got interrupted closing Output Stream", ex);
            }
        }
    }

    /**
     * Makes several files from a single write
     */
    public static class MultipleFilesOutputStream extends OutputStream {

        private final List<ProviderAndTempFile> providerAndTempFiles;
        private final FileOutputStreamWithQueue[] outputStreams;

        /**
         * Constructor.
         *
         * @param providerAndTempFiles List of providers and file names to open and write in parallel
         * @throws FileNotFoundException in case of an error
         */
        public MultipleFilesOutputStream(List<ProviderAndTempFile> providerAndTempFiles) throws FileNotFoundException {
            if (providerAndTempFiles == null || providerAndTempFiles.size() == 0)
                throw new IllegalArgumentException("Cannot create File Output Stream from empty file!");

            this.providerAndTempFiles = providerAndTempFiles;
            this.outputStreams = new FileOutputStreamWithQueue[providerAndTempFiles.size()];

            // Open streams
            int i = 0;
            // Entries without a temp file get no writer, so their array slots stay null.
            for (ProviderAndTempFile providerAndTempFile : providerAndTempFiles) {
                if (providerAndTempFile.tempFile != null)
                    outputStreams[i] = new FileOutputStreamWithQueue(providerAndTempFile);
                i++;
            }

            // Start consumers
            for (FileOutputStreamWithQueue outputStream : outputStreams)
                if (outputStream != null)
                    outputStream.consumer.start();
        }

        /**
         * Executes the command on all the open streams.
         *
         * @param d command to execute
         * @throws IOException Only if exception occurs while writing to all streams. Otherwise still continues.
         */
        private void execute(Do d) throws IOException {
            // A failure on one file marks it and writing continues on the others. The error
            // surfaces only when no file is left without a recorded failure.
            streams:
            for (int i = 0; i < outputStreams.length; i++) {
                if (
                        outputStreams[i] != null
                                &&  // No need to try to write something to where we already have bad news
                                providerAndTempFiles.get(i).somethingWrong == null
                ) {
                    try {
                        outputStreams[i].add(d);
                    } catch (IOException ioe) {
                        providerAndTempFiles.get(i).somethingWrong = ioe;
                        // If all providers are lost, throw the exception to tell whom ever is using this
                        // class that we're all doomed
                        for (int j = 0; j < providerAndTempFiles.size(); j++) {
                            if (outputStreams[j] != null && providerAndTempFiles.get(j).somethingWrong == null)
                                continue streams; // We're still alive
                        }
                        // Rethrows the failure that left no healthy file.
                        throw ioe;
                    }
                }
            }
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            execute(new DoWrite(b, off, len));
        }

        @Override
        public void write(int b) throws IOException {
            execute(new DoWriteByte(b));
        }

        @Override
        public void flush() throws IOException {
            execute(new DoFlush());
        }

        @Override
        public void close() throws IOException {
            // Streams close one after another, so each can add up to the 5-second join wait.
            IOException first = null;
            for (FileOutputStreamWithQueue outputStream : this.outputStreams)
                if (outputStream != null) {
                    // Flushes, closes and waits for each writer thread
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A file that already failed is known bad; its close failure is no news
                        if (first == null && outputStream.providerAndTempFile.somethingWrong == null)
                            first = e;
                    }
                }
            if (first != null)
                throw first;
        }
    }

}
