package org.talleto.addon.filestore.s3;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.FileWrappingInputStream;
import org.talleto.api.context.ContextHelper;
import org.talleto.binstore.BinaryInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.io.checksum.Checksums;
import org.talleto.storage.binstore.service.BinaryInfoImpl;
import org.talleto.storage.binstore.service.BinaryNotFoundException;
import org.talleto.storage.binstore.service.BinaryProviderBase;
import org.talleto.storage.binstore.service.BinaryProviderHelper;
import org.talleto.storage.binstore.service.annotation.BinaryProviderClassInfo;
import org.talleto.storage.config.model.Property;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.Payload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide functionality for working with s3 binary store.
 */
@BinaryProviderClassInfo(nativeName = "s3")
public class S3JCloudsBinaryProvider extends BinaryProviderBase {

    private final static Logger log = LoggerFactory.getLogger(S3JCloudsBinaryProvider.class);

    protected BlobStore s3;
    private String bucketName;
    private String s3Path;
    private long uploadVerificationTimeout;

    public void initialize() {
        //TODO enabled only for HA, consider adding to the core
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        // Without an HA license the provider never connects or touches a bucket.
        if (!addonsManager.isHaLicensed()) {
            throw new RuntimeException("S3 binary provider is supported only with HA license");
        }

        // These fields and the blob store are set only here, so initialize must run before any
        // stream, exists or delete call.
        bucketName = getParam("bucketName", getStorageProperties().getS3BucketName());
        s3Path = getParam("path", getStorageProperties().getS3BucketPath());
        uploadVerificationTimeout = getLongParam("verificationTimeout", getStorageProperties().getS3BlobVerificationTimeout());


        String endpoint = getParam("endpoint", getStorageProperties().getS3Entpoint());
        log.info("Connecting to S3 endpoint: '{}'", endpoint);

        BlobStoreContext context = buildContext(endpoint);
        s3 = context.getBlobStore();

        // A missing bucket is created at startup, so later reads and writes can assume it exists.
        if (!doesBucketExist(bucketName)) {
            createBucket(bucketName);
        }
    }

    /**
     * Creates the context of s3 through Jclouds interface and return it
     *
     * @param endpoint endpoint for the builder
     * @return {@link org.jclouds.blobstore.BlobStoreContext}
     */
    private BlobStoreContext buildContext(String endpoint) {
        String identity = getParam("identity", getStorageProperties().getS3Identity());
        String credential = getParam("credential", getStorageProperties().getS3Credential());

        // Identity, credential and endpoint must be non-blank before any connection is attempted;
        // each missing value fails initialization with its own message.
        if (StringUtils.isBlank(identity)) {
            throw new RuntimeException("Missing identity field in config");
        }
        if (StringUtils.isBlank(credential)) {
            throw new RuntimeException("Missing credential field in config");
        }
        if (StringUtils.isBlank(endpoint)) {
            throw new RuntimeException("Missing endpoint field in config");
        }

        Properties endpoints = new Properties();
        // Proxy settings go in first. Every later put overwrites an existing key, so explicit
        // provider properties and then the storage params have the final say over proxy,
        // provider.id and endpoint.
        setProxyIfNeeded(endpoints);
        Set<Property> props = getproperties();
        String providerId = getParam("providerId", getStorageProperties().getS3ProviderId());
        endpoints.put("provider.id", providerId);
        endpoints.put("jclouds.endpoint", getParam("endpoint", endpoint));

        for (Property prop : props) {
            endpoints.put(prop.getName(), prop.getValue());
        }
        Map<String, String> params = getStorageProperties().getParams();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            endpoints.put(entry.getKey(), entry.getValue());
        }
        return ContextBuilder.newBuilder(providerId).credentials(identity, credential).overrides(endpoints)
                .build(BlobStoreContext.class);
    }


    /**
     * Download the binary associated with the given sha1 from the s3.
     *
     * @param sha1 sha1 as identifier
     * @return InputStream the binary which was stored in s3
     */
    @Override
    public InputStream getStream(String sha1) {
        try {
            log.debug("Downloading item '{}' bucket '{}' from s3", sha1, bucketName);
            // Get the relative path from the sha, the same path will be in s3
            String relativePath = BinaryProviderHelper.getRelativePath(sha1);
            // The blob key is s3Path, a slash, then the sha1 relative path. addStream, exists and
            // delete build it the same way, and all four must stay in step.
            String path = s3Path + "/" + relativePath;

            Blob s3Obj = s3.getBlob(bucketName, path);
            // A missing blob is reported as BinaryNotFoundException rather than wrapped in a
            // RuntimeException like other read failures.
            if (s3Obj == null) {
                String error = String.format("Blob '%s' not found at '%s' ", sha1, bucketName +":" + path);
                throw new BinaryNotFoundException(error);
            }
            Payload payload = s3Obj.getPayload();

            log.debug("Downloading item '{}' bucket '{}' from s3 successfully ended", sha1, bucketName +":" + path);
            return payload.openStream();
        } catch (IOException exception) {
            log.error("Failed to download blob  '{}'  from s3", sha1, exception);
            throw new RuntimeException("Failed to get Stream from s3", exception);
        }
    }

    /**
     * Add the binary to s3.
     *
     * @param inputStream the binary to store in s3.
     * @return {@code BinaryInfo}
     */
    @Override
    public BinaryInfo addStream(final InputStream inputStream) throws IOException {
        // get the file from the input stream, the file has already been written there.
        if (inputStream instanceof FileWrappingInputStream) {
            File file = ((FileWrappingInputStream) inputStream).getFile();

            // The temp file is expected to be named by its sha1. That name picks the storage path
            // and is the sha1 recorded in the returned BinaryInfo.
            String sha1 = file.getName();
            log.debug("Starting to add item '{}' bucket '{}' to s3", sha1, bucketName);

            long contentLength = file.length();
            try {
                String checsum = Checksums.calculate(file, ChecksumType.md5).getChecksum();

                String relativePath = BinaryProviderHelper.getRelativePath(sha1);
                String path = s3Path + "/" + relativePath;
                // The MD5 is sent as the content MD5 so the store can reject a body that arrives
                // corrupted.
                Blob blob = s3.blobBuilder(path).payload(file).contentLength(contentLength).contentMD5(HashCode.fromString(checsum)).build();
                s3.putBlob(bucketName, blob, PutOptions.NONE);
                log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
                // Verification runs only after putBlob returns, so a failed check can delete what
                // was just written.
                verifySuccessfulUpload(sha1, path);
                return new BinaryInfoImpl(contentLength, null, sha1);
            } catch (Exception exception) {
                String msg = String.format("Failed to put blob '%s' to s3", sha1);
                throw new IOException(msg, exception);
            }
        } else {
            throw new RuntimeException("Expecting stream to be instance of ReachInputStream");
        }
    }

    /**
     * Response to logic that checks that the blob was uploaded to s3 properly and when not, delete the sha file from
     * s3.
     *
     * @param fileName the file associated with the s3 blob.
     * @param path     the blob's full path in s3.
     * @throws Exception if fails to verify.
     */
    private void verifySuccessfulUpload(String fileName, String path) throws Exception {
        try {
            //Verification is skipped when no timeout is configured
            if (uploadVerificationTimeout > 0) {
                verifyUploadedBlob(path);
            }
        } catch (Exception e) {
            // This removes the uploaded blob by its sha1 so no unverified object is left behind,
            // then rethrows the original error for addStream to wrap in an IOException.
            delete(fileName);
            throw e;
        }
    }

    /**
     * Send to verification of s3 after upload.
     *
     * @param path The binary's full path.
     * @throws IOException          On error.
     * @throws InterruptedException On error.
     */
    private void verifyUploadedBlob(String path) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        long expirationTime = System.currentTimeMillis();
        log.debug("Verifying upload blob {}", path);

        // The first existence check always runs, because the elapsed time starts at zero. Checks
        // repeat about once a second until more than uploadVerificationTimeout milliseconds have
        // passed; a timeout of 3000 gives roughly three or four checks before the IOException.
        while (expirationTime - start <= uploadVerificationTimeout) {
            boolean isExist = s3.blobExists(bucketName, path);
            if (isExist) {
                return;
            }
            // The timeout is in milliseconds, and this pause between checks adds to the elapsed
            // time measured on the next pass.
            Thread.sleep(1000);
            expirationTime = System.currentTimeMillis();
        }

        throw new IOException("Timeout while waiting for file '" + path + "' existence in s3");
    }

    @Override
    public boolean exists(String sha1, long length) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            // Only the sha1 picks the key here; the length argument does not affect the result.
            boolean res = s3.blobExists(bucketName, s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1));
            log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            return res;
        } catch (Exception exception) {
            String msg = String.format("Failed to check if blob  '%s'  exist in s3", sha1);
            log.error(msg, exception);
            throw new RuntimeException(msg, exception);
        }
    }

    @Override
    public boolean delete(String sha1) {
        try {
            String path = s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            s3.removeBlob(bucketName, path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
            // This returns true whenever removeBlob does not throw; any failure is rethrown as a
            // RuntimeException instead of returning false.
            return true;
        } catch (Exception exception) {
            String msg = String.format("Failed to delete blob  '%s'  from s3", sha1);
            log.error(msg, exception);
            throw new RuntimeException(msg, exception);
        }
    }

    /**
     * create the bucket in s3
     *
     * @param bucketName the bucket name
     */
    public void createBucket(String bucketName) {
        try {
            log.info("Starting to to create bucket '{}'", bucketName);
            // A null location asks jclouds to create the bucket in the provider's default
            // location.
            s3.createContainerInLocation(null, bucketName);
            log.info("Finished to to create bucket '{}'", bucketName);
        } catch (Exception exception) {
            String msg = String.format("Failed to create bucket in create S3  '%s' ", bucketName);
            log.error(msg, exception);
            exception.printStackTrace();
            throw new RuntimeException(msg, exception);
        }
    }

    /**
     * Check if the bucket exist
     *
     * @param bucketName the bucket name
     * @return true if exist, false not.
     */
    public boolean doesBucketExist(String bucketName) {
        try {
            log.info("Starting to check if bucket '{}' exist", bucketName);
            boolean exist = s3.containerExists(bucketName);
            log.info("Finished to check if bucket '{}' exist", bucketName);
            return exist;
        } catch (Exception exception) {
            String msg = String.format("Failed to check if bucket: '%s' exist", bucketName);
            log.error(msg, exception);
            throw new RuntimeException(msg, exception);
        }
    }

    /**
     * If there are proxy config attributs, set them to 'properties'
     *
     * @param properties properties to set the attribute to
     */
    public void setProxyIfNeeded(Properties properties) {
        int proxyPort = getIntParam("port", getStorageProperties().getS3ProxyPort());
        String proxyHost = getParam("host", getStorageProperties().getS3ProxyHost());
        String proxyUsername = getStorageProperties().getS3ProxyIdentity();
        String proxyPassword = getStorageProperties().getS3ProxyCredential();
        // Each proxy setting is added only when configured: the port only when it is positive, and
        // the others only when they are non-null.
        if (proxyPort > 0) {
            properties.setProperty("jclouds.proxy-port", proxyPort + "");
        }
        if (proxyHost != null) {
            properties.setProperty("jclouds.proxy-host", proxyHost);
        }
        if (proxyUsername != null) {
            properties.setProperty("jclouds.proxy-user", proxyUsername);
        }
        if (proxyPassword != null) {
            properties.setProperty("jclouds.proxy-password", proxyPassword);
        }
    }

}
