/*
 * Stores binaries as blobs in an S3-compatible store through jclouds, under a configured bucket
 * and path prefix. initialize must run before anything else: it checks the HA license, reads the
 * bucket, path, timeout and endpoint settings, builds the jclouds context, creates the bucket if
 * it is missing, then runs a round-trip self-test. Every operation builds its blob key as s3Path +
 * "/" + the relative path that BinaryProviderHelper derives from the name, so getStream,
 * addStream, exists and delete all resolve the same location for a given name. addStream uploads a
 * local file with its MD5 and can poll until the blob is visible, deleting it if that check fails.
 */
package org.talleto.addon.filestore.s3.jclouds;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.FileWrappingInputStream;
import org.talleto.api.context.ContextHelper;
import org.talleto.binstore.BinaryInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.io.checksum.Checksums;
import org.talleto.storage.binstore.service.BinaryInfoImpl;
import org.talleto.storage.binstore.service.BinaryNotFoundException;
import org.talleto.storage.binstore.service.BinaryProviderHelper;
import org.talleto.storage.binstore.service.annotation.BinaryProviderClassInfo;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.storage.config.model.Property;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.Payload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "s3Old")
public class S3JCloudsBinaryProvider extends BinaryProviderBase {
    private static final Logger log = LoggerFactory.getLogger(S3JCloudsBinaryProvider.class);

    /**
     * Assigned only in initialize; until then every blob operation here would hit a null store.
     */
    protected BlobStore s3;

    private String bucketName;
    private String s3Path;
    /**
     * Compared against differences of System.currentTimeMillis, so it is in milliseconds; zero or
     * a negative value turns post-upload verification off.
     */
    private long uploadVerificationTimeout;

    /**
     * The license check runs before any connection is made, and testS3 runs last because it needs
     * both the store and an existing bucket.
     */
    public void initialize() {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        if (!addonsManager.isHaLicensed()) {
            throw new RuntimeException("S3 binary provider is supported only with HA license");
        }

        bucketName = getParam("bucketName", getStorageProperties().getS3BucketName());
        s3Path = getParam("path", getStorageProperties().getS3BucketPath());
        uploadVerificationTimeout = getLongParam("verificationTimeout",
                getStorageProperties().getS3BlobVerificationTimeout());

        String endpoint = getParam("endpoint", getStorageProperties().getS3Entpoint());
        log.info("Connecting to S3 endpoint: '{}'", endpoint);
        BlobStoreContext context = buildContext(endpoint);
        s3 = context.getBlobStore();

        // The bucket is only created when the existence check says it is absent, so restarting
        // against an existing bucket leaves it untouched.
        if (!doesBucketExist(bucketName)) {
            createBucket(bucketName);
        }
        testS3();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void testS3() {
        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        try {
            File dataDir = ArtifactoryHome.get().getHaAwareDataDir();
            File s3Dir = new File(dataDir, "s3-startup");
            if (!s3Dir.exists()) {
                //Will only create s3-startup directory if dataDir exists
                boolean mkdir = s3Dir.mkdir();
                if (!mkdir) {
                    throw new RuntimeException("Failed to test connection with s3. Reason: couldn't create directory : "
                            + dataDir.getAbsolutePath());
                }
            }
            // The same random string serves as both the file content and the file name, so the
            // content read back can be compared with the name used as the key.
            String outUUID = UUID.randomUUID().toString();

            // addStream takes the blob key from the file name, so naming the file after the UUID
            // lets getStream and delete find it by that string.
            uuidFile = new File(s3Dir, outUUID);
            fileOutputStream = new FileOutputStream(uuidFile);
            fileOutputStream.write(outUUID.getBytes("utf-8"));
            // Flushing before the upload matters because addStream reads the file's length and MD5
            // from disk, not from this writer.
            fileOutputStream.flush();
            FileWrappingInputStream uuidStream = new FileWrappingInputStream(uuidFile);
            try {
                addStream(uuidStream);
            } finally {
                IOUtils.closeQuietly(uuidStream);
            }

            InputStream stream = getStream(outUUID);
            // The whole stream is read before the comparison.
            byte[] buffer;
            try {
                buffer = IOUtils.toByteArray(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }

            // Any difference between the bytes read back and the written UUID fails startup rather
            // than leaving a store that returns wrong content.
            String inUUID = new String(buffer, "utf-8");
            if (!outUUID.equals(inUUID)) {
                throw new RuntimeException(
                        "Failed to test connection with s3 server. Reason found mismatch between remote file " +
                                inUUID + "and local file: " + uuidFile.getAbsolutePath());
            }

            // The remote test blob is removed by the same UUID key, which resolves to the path
            // addStream wrote.
            boolean delete = delete(inUUID);
            if (!delete) {
                log.error("Failed to delete " + inUUID + " file from s3 during s3 startup test");
            }
        } catch (Exception e) {
            // Every failure in the test, including I/O errors, is rethrown unchecked, so
            // initialize fails and the provider is not used.
            throw new RuntimeException("Failed to test connection with s3.", e);
        } finally {
            // The writer is closed before the local file is deleted, since a file that is still
            // open may not be deletable on some platforms; the local file is removed whether or
            // not the test passed.
            IOUtils.closeQuietly(fileOutputStream);
            if (uuidFile != null) {
                boolean delete = uuidFile.delete();
                if (!delete) {
                    log.error(
                            "Failed to delete " + uuidFile.getAbsolutePath() + " file from file system during s3 startup test");
                }
            }
        }
    }

    /**
     * Identity, credential and endpoint must all be non-blank, otherwise the context is not built.
     */
    private BlobStoreContext buildContext(String endpoint) {
        String identity = getParam("identity", getStorageProperties().getS3Identity());
        String credential = getParam("credential", getStorageProperties().getS3Credential());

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
        // Proxy settings go in first, so any later entry with the same key replaces them.
        setProxyIfNeeded(endpoints);
        //Get configurable properties for the S3 binary provider
        Set<Property> properties = getProperties();
        String providerId = getParam("providerId",
                getStorageProperties().getS3ProviderId());
        log.debug("S3 providerId {}", providerId);
        // Later puts win: if the storage params also hold "jclouds.endpoint", the value from that
        // map replaces the endpoint set on the next line.
        endpoints.put("provider.id", providerId);
        // The endpoint parameter is looked up again with the already resolved endpoint passed as
        // the fallback value.
        endpoints.put("jclouds.endpoint", getParam("endpoint", endpoint));
        for (Property property : properties) {
            endpoints.put(property.getName(), property.getValue());
        }
        Map<String, String> params = getStorageProperties().getParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            endpoints.put(entry.getKey(), entry.getValue());
        }

        // Only the keys are logged, the values may hold credentials
        log.debug("Activating Blobstore context with " + endpoints.keySet());
        // The providerId selects which jclouds provider or API the context is built for; the
        // assembled properties are passed in as overrides.
        return ContextBuilder.newBuilder(providerId)
                .credentials(identity, credential).overrides(endpoints)
                .build(BlobStoreContext.class);
    }

    @Override
    public InputStream getStream(String sha1) {
        try {
            log.debug("Downloading item '{}' bucket '{}' from s3", sha1, bucketName);
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String fullPath = s3Path + "/" + path;
            Blob blob = s3.getBlob(bucketName, fullPath);
            if (blob != null) {
                Payload payload = blob.getPayload();
                log.debug("Downloading item '{}' bucket '{}' from s3 successfully ended", sha1, bucketName + ":" + fullPath);
                return payload.openStream();
            } else {
                String message = String
                        .format("Blob '%s' not found at '%s' ", sha1, bucketName + ":" + fullPath);
                throw new BinaryNotFoundException(message);
            }
        } catch (IOException e) {
            log.error("Failed to download blob  '{}'  from s3", sha1, e);
            throw new RuntimeException("Failed to get Stream from s3", e);
        }
    }

    @Override
    public BinaryInfo addStream(InputStream inputStream) throws IOException {

        if (!(inputStream instanceof FileWrappingInputStream)) {
            throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");
        }
        File file = ((FileWrappingInputStream) inputStream).getFile();
        String sha1 = file.getName();
        log.debug("Starting to add item '{}' bucket '{}' to s3", sha1, bucketName);
        long length = file.length();
        try {
            // The MD5 is computed locally and sent as Content-MD5, letting the store reject a
            // corrupted body; HashCode.fromString expects this hex string.
            String md5 = Checksums.calculate(file, ChecksumType.md5).getChecksum();
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String blobPath = s3Path + "/" + path;
            Blob blob = s3.blobBuilder(blobPath).payload(file).
                    contentLength(length).
                    contentMD5(HashCode.fromString(md5)).build();
            s3.putBlob(bucketName, blob, PutOptions.NONE);
            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            verifySuccessfulUpload(sha1, blobPath);
            return new BinaryInfoImpl(length, md5, sha1);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, e);
        }
    }

    /**
     * On a verification failure, delete is called with the file name, which maps back to the same
     * blobPath that addStream built. If that delete throws, its exception replaces the original
     * one.
     */
    private void verifySuccessfulUpload(String fileName, String blobPath) throws Exception {
        try {
            if (uploadVerificationTimeout > 0) {
                verifyUploadedBlob(blobPath);
            }
        } catch (Exception e) {
            //Remove the possibly uploaded blob before rethrowing
            delete(fileName);
            throw e;
        }
    }

    /**
     * Polls once per second until the blob is reported or the timeout passes. With a timeout of
     * 5000 the checks run at about 0, 1, 2, 3, 4 and 5 seconds, then it throws. An interrupt
     * during the sleep propagates as InterruptedException.
     */
    private void verifyUploadedBlob(String blobPath) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        long current = System.currentTimeMillis();
        log.debug("Verifying upload blob {}" , blobPath);
        while ((current - start) <= uploadVerificationTimeout) {
            boolean exist = s3.blobExists(bucketName, blobPath);
            if (exist) {
                return;
            }
            Thread.sleep(1000);
            current = System.currentTimeMillis();
        }
        throw new IOException("Timeout while waiting for file '" + blobPath + "' existence in s3");
    }

    @Override
    public boolean exists(String sha1) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            boolean exist = s3.blobExists(bucketName, s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1));
            log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            return exist;
        } catch (Exception e) {
            String message = String.format("Failed to check if blob  '%s'  exist in s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public boolean delete(String sha1) {
        try {
            String path = s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            s3.removeBlob(bucketName, path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
            return true;
        } catch (Exception e) {
            String message = String.format("Failed to delete blob  '%s'  from s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    public void createBucket(String bucketName) {
        try {
            log.info("Starting to to create bucket '{}'", bucketName);
            // A null location asks jclouds to use the provider's default location for the new
            // bucket.
            s3.createContainerInLocation(null, bucketName);
            log.info("Finished to to create bucket '{}'", bucketName);
        } catch (Exception e) {
            String message = String.format("Failed to create bucket in create S3  '%s' ", bucketName);
            log.error(message, e);
            e.printStackTrace();
            throw new RuntimeException(message, e);
        }
    }

    public boolean doesBucketExist(String bucketName) {
        try {
            log.info("Starting to check if bucket '{}' exist", bucketName);
            boolean exist = s3.containerExists(bucketName);
            log.info("Finished to check if bucket '{}' exist", bucketName);
            return exist;
        } catch (Exception e) {
            String message = String.format("Failed to check if bucket: '%s' exist", bucketName);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Fills the given properties in place. The port is set only when it is positive, and the other
     * three values only when they are non-null. The proxy user and password come only from the
     * storage properties, with no parameter lookup.
     */
    public void setProxyIfNeeded(Properties properties) {
        int proxyPort = getIntParam("port", getStorageProperties().getS3ProxyPort());
        String proxyHost = getParam("host", getStorageProperties().getS3ProxyHost());
        String proxyIdentity = getStorageProperties().getS3ProxyIdentity();
        String proxyCredential = getStorageProperties().getS3ProxyCredential();

        if (proxyPort > 0) {
            properties.setProperty("jclouds.proxy-port", proxyPort + "");
        }
        if (proxyHost != null) {
            properties.setProperty("jclouds.proxy-host", proxyHost);
        }
        if (proxyIdentity != null) {
            properties.setProperty("jclouds.proxy-user", proxyIdentity);
        }
        if (proxyCredential != null) {
            properties.setProperty("jclouds.proxy-password", proxyCredential);
        }

    }
}
