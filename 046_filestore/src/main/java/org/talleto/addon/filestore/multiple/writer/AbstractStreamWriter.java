/*
 * Sends one input with precomputed checksums to several file providers. Each provider gets a temp
 * file and an output stream, a subclass copies the input into all of the streams, and each temp
 * file is then handed to persistence under the input's length, MD5 and SHA-1. The outputStreams
 * list and outputFiles map are shared with subclasses and must be filled by initOutputStreams
 * before streamToTempFile runs, an order that streamToProviders keeps.
 */
package org.talleto.addon.filestore.multiple.writer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.filestore.multiple.StateAwareFileBinaryProviderImpl;
import org.talleto.storage.binstore.binary.providers.base.BinaryInfo;
import org.talleto.storage.binstore.binary.providers.base.BinaryInfoImpl;
import org.talleto.storage.binstore.binary.providers.base.BinaryProviderBase;
import org.talleto.storage.binstore.binary.providers.base.BinaryStream;
import org.talleto.storage.binstore.binary.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStreamWriter implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentRedundancyStreamWriter.class);

    protected final BinaryStream inputStream;
    protected final List<OutputStream> outputStreams;
    private final List<StateAwareFileBinaryProviderImpl> providers;
    private final Map<StateAwareFileBinaryProviderImpl, File> outputFiles;

    public AbstractStreamWriter(BinaryStream inputStream, List<BinaryProviderBase> providers) {
        this.inputStream = inputStream;
        outputFiles = Maps.newHashMap();
        this.providers = Lists.newArrayList();
        outputStreams = Lists.newArrayList();
        for (BinaryProviderBase provider : providers) {
            // Each provider must be a StateAwareFileBinaryProviderImpl; any other type fails here
            // with a ClassCastException.
            this.providers.add((StateAwareFileBinaryProviderImpl) provider);
        }
    }

    public BinaryInfo streamToProviders() {
        initOutputStreams();
        streamToTempFile();
        BinaryInfoImpl binaryInfo = persistFiles();
        return binaryInfo;
    }

    /**
     * The stored metadata comes from the input's precomputed values, not from the bytes that were
     * written, so every provider gets the same length and checksums.
     */
    protected BinaryInfoImpl persistFiles() {
        BinaryInfoImpl binaryInfo = null;
        String md5 = inputStream.getMd5();
        String sha1 = inputStream.getSha1();

        long length = inputStream.getLength();
        binaryInfo = new BinaryInfoImpl(length, md5, sha1);

        // Providers are handled one at a time in no fixed order. A failure for one is logged and
        // the loop goes on to the rest, so the returned info does not show which copies were
        // stored.
        for (StateAwareFileBinaryProviderImpl provider : outputFiles.keySet()) {
            File tempFile = outputFiles.get(provider);
            try {
                File file = FilePersistenceHelper.persistFile(binaryInfo, tempFile, provider);
                // A non-null result is treated as a failure, and the returned file is deleted.
                if (file != null) {
                    log.error("Failed to persist file:'{}' sha1:'{}'", tempFile, sha1);
                    boolean delete = file.delete();
                    if (!delete) {
                        log.error("Failed to delete temporary file:'{}' sha1:'{}'", tempFile, sha1);
                    }
                }

            } catch (Exception e) {
                log.error("Failed to persist file:'{}' sha1:'{}'", tempFile, sha1);
            }
        }
        return binaryInfo;
    }

    protected abstract void streamToTempFile();

    /**
     * If the stream for a temp file fails to open, the file stays mapped to its provider without a
     * stream, so it receives no bytes.
     */
    protected void initOutputStreams() {
        for (StateAwareFileBinaryProviderImpl provider : providers) {
            File tempBinFile = provider.createTempFile();
            outputFiles.put(provider, tempBinFile);
            try {
                outputStreams.add(new FileOutputStream(tempBinFile));
            } catch (FileNotFoundException e) {
                log.error("Failed to create outputStream for file:'{}'", tempBinFile, e);
            }
        }
    }

    @Override
    public void close() {
        for (OutputStream outputStream : outputStreams) {
            IOUtils.closeQuietly(outputStream);
        }
        IOUtils.closeQuietly(inputStream);
    }
}
