/*
 * Turns a file list response stream into the stream the caller reads: either the original stream
 * unchanged, or a gzip-compressed copy spooled to a temporary file in the work directory and read
 * back through a stream that deletes the file on close. create picks between the two from the
 * trySaveLocally flag and the usable space in the work directory. saveFileListToDisk copies and
 * compresses the response, and removes the partial file if copying fails. I/O failures reach the
 * caller as the unchecked FileListPersistException.
 */
package org.talleto.addon.replication.core.filelist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulate saving fetched filelist response on disk with ability to unzip it on the fly
 */
public class FileListInputStreamProvider {

    private static final String FULL_TREE_FILENAME_PREFIX = "FullTree-";
    private static final Logger log = LoggerFactory.getLogger(FileListInputStreamProvider.class);
    private static final String EXCEPTION_MESSAGE = "Exception while streaming filelist response to disk";

    private final File tempWorkDir;
    private final long freeDiskSpaceThreshold;

    public FileListInputStreamProvider(File tempWorkDir, long freeDiskSpaceThreshold) {
        this.tempWorkDir = tempWorkDir;
        this.freeDiskSpaceThreshold = freeDiskSpaceThreshold;
    }

    /**
     * @param originalInputStream filelist response
     * @param trySaveLocally if it's set to false the method will just return the given input stream as is
     * @return local filelist file unzipper, or the original input stream
     */
    public InputStream create(InputStream originalInputStream, boolean trySaveLocally) {
        if (!trySaveLocally) {
            return originalInputStream;
        }

        try {
            // Falls back to streaming when space is below the threshold: with a threshold of 1000
            // bytes, 999 usable bytes return the original stream, while exactly 1000 goes to disk.
            // File.getUsableSpace returns 0 for a path that does not name a partition, so any
            // positive threshold then forces streaming.
            if (tempWorkDir.getUsableSpace() < freeDiskSpaceThreshold) {
                log.error("Not enough Disk Space. Replication will continue by streaming.");
                return originalInputStream;
            }

            File tempFile = saveFileListToDisk(originalInputStream);
            // The caller owns the returned stream and must close it for the temporary file to be
            // deleted.
            return new DeleteFileAfterCloseGzipInputStream(tempFile);
        } catch (IOException e) {
            // Wraps the checked IOException so callers of create need not declare it.
            throw new FileListPersistException(EXCEPTION_MESSAGE, e);
        }
    }

    private File saveFileListToDisk(InputStream originalInputStream) throws IOException {
        File tempFile = createTempFile();

        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream)) {

            IOUtils.copyLarge(originalInputStream, gzipOutputStream);
            originalInputStream.close();
        } catch (IOException | RuntimeException e) {
            // Removes the partially written file before rethrowing, so a failed copy leaves no
            // temporary file behind.
            tempFile.delete();
            throw e;
        }
        return tempFile;
    }

    private File createTempFile() throws IOException {
        File tempFile = File.createTempFile(FULL_TREE_FILENAME_PREFIX, ".json.gz", tempWorkDir);
        // Acts as a backstop that deletes the file at JVM exit if the reader is never closed.
        tempFile.deleteOnExit();
        return tempFile;
    }
}
