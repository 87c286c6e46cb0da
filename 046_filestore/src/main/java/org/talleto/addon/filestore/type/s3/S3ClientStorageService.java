/*
 * Implements S3StorageService straight on an AmazonS3 client against one bucket, optionally
 * sending large uploads through a TransferManager. The manager exists only when more than one
 * thread is requested. It gets multiPartLimit as its multipart threshold, and add uses the same
 * limit to choose between it and a single putObject.
 */
package org.talleto.addon.filestore.type.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.File;
import java.util.concurrent.Executors;

import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage service using the {@link AmazonS3} client.
 *
 */
class S3ClientStorageService implements S3StorageService {
    private static final Logger log = LoggerFactory.getLogger(S3ClientStorageService.class);

    private final AmazonS3 s3;
    private final String bucketName;
    private final long multiPartLimit;
    private final TransferManager transferManager;

    S3ClientStorageService(AmazonS3 s3, String bucketName, long multiPartLimit, int transferManagerThreads) {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.multiPartLimit = multiPartLimit;
        // A thread count of 0 or 1 leaves transferManager null, so every upload uses putObject and
        // shutDown does nothing. Otherwise the manager gets a fixed pool of exactly that many
        // threads.
        if (transferManagerThreads > 1) {
            transferManager = TransferManagerBuilder.standard()
                .withMultipartUploadThreshold(multiPartLimit)
                .withExecutorFactory(() -> Executors.newFixedThreadPool(transferManagerThreads))
                .withS3Client(s3)
                .build();
        } else {
            transferManager = null;
        }
    }

    @Override
    public boolean exists(String key) {
        return s3.doesObjectExist(bucketName, key);
    }

    @Override
    public void add(BinaryStream binaryStream, String relativePath) {
        // The stream must be a PreProcessChecksumBinaryStream, or this throws ClassCastException;
        // the upload reads from its file on disk.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();

        // The comparison is strict: with a limit of 100 MB, a stream of exactly 100 MB still goes
        // through putObject.
        if (transferManager != null && binaryStream.getLength() > multiPartLimit) {
            try {
                // This blocks until the upload finishes. After an interrupt, add restores the
                // interrupt flag and throws.
                transferManager.upload(bucketName, relativePath, file).waitForUploadResult();
            } catch (InterruptedException e) {
                log.warn("Got interrupted while waiting for upload to complete", e);
                Thread.currentThread().interrupt();
                // The checked interrupt is rethrown as the SDK's unchecked client exception, since
                // add declares no checked exceptions.
                throw new AmazonClientException("Interrupted while waiting for upload of " + relativePath, e);
            }
        } else {
            //For small files the TM only adds overhead, as well as for large files with the TM disabled
            s3.putObject(bucketName, relativePath, file);
        }
    }

    @Override
    public boolean delete(String key) {
        try {
            // Only AmazonServiceException maps to false; other AmazonClientException failures,
            // such as network errors, propagate to the caller.
            s3.deleteObject(bucketName, key);
            return true;
        } catch (AmazonServiceException e) {
            log.debug("Failed to delete {} from S3 binary provider", key, e);
            return false;
        }
    }

    @Override
    public S3Object get(String key) {
        return s3.getObject(bucketName, key);
    }

    @Override
    public void shutDown() {
        if (transferManager != null) {
            // shutdownNow(true) also shuts down the AmazonS3 client passed to the constructor.
            // Without a transfer manager, that client is left open.
            transferManager.shutdownNow(true);
        }
    }
}
