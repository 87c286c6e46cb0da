/*
 * Stores binaries as objects in a Google Storage bucket through the jets3t library, keyed by sha1
 * under a configured path prefix. initialize must run first. It builds connection properties from
 * parameters and storage settings, creates the client and makes the bucket if it is absent. It
 * then wraps the client in a bucket-bound service and checks the whole setup with an upload,
 * download and delete round trip. Uploads accept only file-backed streams and are checked against
 * a locally computed MD5. Reads go on to the next provider when the lookup yields null.
 */
package org.talleto.addon.filestore.s3.jets3t;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.FileWrappingInputStream;
import org.talleto.binstore.BinaryInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.io.checksum.Checksums;
import org.talleto.storage.binstore.service.BinaryInfoImpl;
import org.talleto.storage.binstore.service.BinaryProviderHelper;
import org.talleto.storage.binstore.service.annotation.BinaryProviderClassInfo;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.storage.config.model.Property;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.security.GSCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

@BinaryProviderClassInfo(nativeName = "google-storage")
public class GoogleJets3tBinaryProvider extends BinaryProviderBase {
    private static final Logger log = LoggerFactory.getLogger(S3JetS3tBinaryProvider.class);

    private String bucketName;
    /**
     * Prefix joined with "/" before each relative path to form object keys.
     */
    private String s3Path;
    /**
     * Set as a side effect of the bucket existence check and of bucket creation.
     */
    private StorageBucket gsBucket;

    private String region;
    /**
     * Negative means unset; updatePortNumber may replace it from the endpoint table.
     */
    private int port;
    private String endpoint;
    private String awsVersion;
    private GoogleStorageService googleService;
    private GoogleBaseService service;

    /**
     * Each setting comes from a named parameter, with the storage property as fallback. The
     * endpoint check runs before the port, version and region steps. The free-form properties are
     * applied last, so their entries can replace computed values. The bucket check needs
     * googleService and testS3 needs service, so the final steps must stay in this order.
     */
    public void initialize() {
        bucketName = getParam("bucketName", getStorageProperties().getS3BucketName());
        s3Path = getParam("path", getStorageProperties().getS3BucketPath());
        region = getParam("region", getStorageProperties().getS3Region());
        endpoint = getParam("endpoint", getStorageProperties().getS3Entpoint());
        port = getIntParam("port", getStorageProperties().getS3EntpointPort());
        awsVersion = getParam("awsVersion", getStorageProperties().getS3AwsVersion());
        String identity = getParam("identity", getStorageProperties().getS3Identity());
        String credential = getParam("credential", getStorageProperties().getS3Credential());
        Jets3tProperties properties = new Jets3tProperties();

        setProxyProperties(properties);
        updateEndpointUrl(properties);
        updatePortNumber(properties);
        updateAwsVersion(properties);
        updateRegion(properties);
        fillJets3tProperties(properties);
        // Throws before any network call if identity or credential is blank.
        GSCredentials awsCredentials = setCredentials(identity, credential);

        log.debug("Activating Blobstore context with " + properties.toString());
        googleService = createService(properties, awsCredentials);

        if (!doesBucketExist(bucketName)) {
            createBucket(bucketName);
        }
        service = new GoogleBaseService(bucketName, googleService);
        testS3();
    }

    /**
     * Turns the checked ServiceException from client construction into an unchecked one.
     */
    private GoogleStorageService createService(Jets3tProperties properties, GSCredentials awsCredentials) {
        GoogleStorageService jetS3Tservice;
        try {
            jetS3Tservice = new GoogleStorageService(awsCredentials, null, null, properties);
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }
        return jetS3Tservice;
    }

    /**
     * The key is s3Path + "/" + relative path; prefix "bin" with relative path R gives "bin/R". A
     * null detail result, or a ServiceException with response code 404, counts as absent. Any
     * other failure is logged and rethrown unchecked.
     */
    @Override
    public boolean exists(String sha1) {
        try {

            log.debug("Starting to Check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            boolean exist = false;

            String path = BinaryProviderHelper.getRelativePath(sha1);
            String fullPath = s3Path + "/" + path;
            GSObject objectDetails = service.exists(fullPath);
            if (objectDetails != null) {
                exist = true;
            }

            log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            return exist;
        } catch (Exception e) {
            if (e instanceof ServiceException && (404 == ((ServiceException) e).getResponseCode())) {
                return false;
            }
            String message = String.format("Failed to check if blob  '%s'  exist in s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }

    }

    /**
     * A null result hands the same sha1 to the next provider. The returned data stream stays open,
     * and the caller must close it. Any failure, including one from the next provider, is logged
     * and rethrown as a RuntimeException.
     */
    @Override
    public InputStream getStream(String sha1) {
        log.debug("Downloading item '{}' bucket '{}' from s3", sha1, bucketName);
        String path = BinaryProviderHelper.getRelativePath(sha1);
        String fullPath = s3Path + "/" + path;
        try {
            GSObject objectDetails = service.get(fullPath);
            if (objectDetails == null) {
                return next().getStream(sha1);
            }
            log.debug("Downloading item '{}' bucket '{}' from s3 successfully ended", sha1, bucketName + ":" + fullPath);
            return objectDetails.getDataInputStream();
        } catch (Exception e) {
            log.error("Failed to download blob  '{}'  from s3", sha1, e);
            throw new RuntimeException("Failed to get Stream from s3", e);
        }
    }


    /**
     * The upload needs the underlying file. Its name is taken as the sha1, and its MD5 is computed
     * locally for the post-upload check. Any other stream type is rejected unread.
     */
    @Override
    public BinaryInfo addStream(InputStream inputStream) throws IOException {
        if (inputStream instanceof FileWrappingInputStream) {
            File file = ((FileWrappingInputStream) inputStream).getFile();
            String sha1 = file.getName();
            String md5 = Checksums.calculate(file, ChecksumType.md5).getChecksum();
            return addSmallStream(file, sha1, md5);
        }
        throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");

    }

    /**
     * Compares the MD5 on the returned object, turned from Base64 into lowercase hex, with the
     * local one. A mismatch throws inside the try, so it reaches the generic catch and leaves as
     * an IOException, like any other failure. Service errors log their error message first.
     */
    private BinaryInfo addSmallStream(File file, String sha1, String md5) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to s3", sha1, bucketName);
        // Length is taken from the file before upload and reported in the result.
        long length = file.length();
        try {
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String blobPath = s3Path + "/" + path;
            GSObject object = new GSObject(blobPath);
            object.setDataInputFile(file);
            object.setKey(blobPath);
            object.setContentLength(file.length());
            GSObject gsObject = service.add(blobPath, object);

            String hex = hex(gsObject.getMd5HashAsBase64());
            if(!hex.equals(md5)){
                throw new RuntimeException("Failed to upload blob to s3");
            }
            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            return new BinaryInfoImpl(length, md5, sha1);
        } catch (ServiceException se) {
            log.error(se.getErrorMessage());
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, se);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, e);
        }
    }

    /**
     * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks. Masking
     * with 0xFF keeps bytes non-negative: byte -1 becomes 255 and prints "ff". Byte 10 prints "a"
     * and is padded to "0a", so a 16-byte MD5 gives 32 characters.
     */
    public String hex(String base64Md5) throws IOException {
        byte[] array = Base64.getMimeDecoder().decode(base64Md5);
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte anArray : array) {
            int b = anArray & 0xFF;
            String s = Integer.toHexString(b);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Delete item from blob store
     *
     * @param sha1 Blob sha1 id
     * @return true if successful
     */
    @Override
    public boolean delete(String sha1) {
        // Returns true when the call completes; any failure is logged and rethrown unchecked, so
        // false never comes back from here.
        try {
            String path = s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            service.delete(path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
        } catch (Exception e) {
            String message = String.format("Failed to delete blob  '%s'  from s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
        return true;
    }

    /**
     * Keeps the created bucket in gsBucket; a ServiceException is logged and rethrown unchecked.
     */
    public void createBucket(String bucketName) {
        try {
            gsBucket = googleService.createBucket(bucketName);
        } catch (ServiceException e) {
            log.error("Failed to create bucket {} from s3", bucketName);
            throw new RuntimeException("Failed to create bucket from s3", e);
        }
    }


    /**
     * A null bucket from the client means absent. Any exception is rethrown rather than read as
     * missing, so initialize stops instead of trying to create the bucket.
     */
    public boolean doesBucketExist(String bucketName) {
        try {
            gsBucket = googleService.getBucket(bucketName);
            if (gsBucket == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to check if bucket {} exist in s3", bucketName);
            throw new RuntimeException("Failed to check if bucket exist in s3", e);
        }
    }

    /**
     * Tests that the storage server actually works by uploading, downloading and deleting a small file;
     * if something goes wrong an exception is thrown
     */
    private void testS3() {

        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        try {
            // Working files go under the data directory's "s3-startup" folder, created on first
            // use.
            final File dataDir = ArtifactoryHome.get().getHaAwareDataDir();
            File s3Dir = new File(dataDir, "s3-startup");
            if (!s3Dir.exists()) {
                boolean mkdir = s3Dir.mkdir();
                if (!mkdir) {
                    throw new RuntimeException("Failed to test connection with s3. Reason: couldn't create directory : " + s3Dir.getAbsolutePath());
                }
            }

            // The random UUID is the file name and the content. Because addStream takes the file
            // name as sha1, it is also the remote key.
            String outUUID = UUID.randomUUID().toString();
            uuidFile = new File(s3Dir, outUUID);
            fileOutputStream = new FileOutputStream(uuidFile);
            fileOutputStream.write(outUUID.getBytes("utf-8"));
            fileOutputStream.flush();

            // The wrapper gives addStream the file and is closed whether or not the upload
            // succeeds.
            FileWrappingInputStream uuidStream = new FileWrappingInputStream(uuidFile);
            try {
                addStream(uuidStream);
            } finally {
                IOUtils.closeQuietly(uuidStream);
            }

            // Reading back by the same UUID exercises key derivation and download together.
            final InputStream stream = getStream(outUUID);

            // The whole stream is read before the comparison.
            byte[] buffer;
            try {
                buffer = IOUtils.toByteArray(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }
            String inUUID = new String(buffer, "utf-8");
            if (!outUUID.equals(inUUID)) {
                throw new RuntimeException("Failed to test connection with s3 server. Reason found mismatch between remote file " + inUUID + "and local file: " + uuidFile.getAbsolutePath());
            }
            // inUUID equals outUUID here, so this removes the uploaded object.
            boolean delete = delete(inUUID);
            if (!delete) {
                log.error("Failed to delete " + inUUID + " file from s3 during s3 startup test");
            }
        } catch (Exception e) {
            // Every failure, including the content mismatch, is rethrown so initialize fails.
            throw new RuntimeException("Failed to test connection with s3.", e);
        } finally {
            // The local file is removed whatever the outcome; a failed removal is only logged.
            IOUtils.closeQuietly(fileOutputStream);
            if (uuidFile != null) {
                boolean delete = uuidFile.delete();
                if (!delete) {
                    log.error("Failed to delete " + uuidFile.getAbsolutePath() + " file from file system during s3 startup test");
                }
            }
        }
    }

    /**
     * The port is written only when positive. Host, user and password are written whenever
     * non-null, so an empty string still becomes a property.
     */
    public void setProxyProperties(Jets3tProperties properties) {
        final int port = getIntParam("proxy-port", getStorageProperties().getS3ProxyPort());
        final String host = getParam("proxy-host", getStorageProperties().getS3ProxyHost());
        final String identity = getParam("proxy-identity", getStorageProperties().getS3ProxyIdentity());
        final String credential = getParam("proxy-credential", getStorageProperties().getS3ProxyCredential());
        if (port > 0) {
            properties.setProperty("httpclient.proxy-port", "" + port);
        }
        if (host != null) {
            properties.setProperty("httpclient.proxy-host", host);
        }
        if (identity != null) {
            properties.setProperty("httpclient.proxy-user", identity);
        }
        if (credential != null) {
            properties.setProperty("httpclient.proxy-password", credential);
        }

    }

    /**
     * StringUtils.isBlank rejects null, empty and whitespace-only values.
     */
    private GSCredentials setCredentials(String identity, String credential) {
        GSCredentials awsCredentials;
        if (StringUtils.isBlank(identity)) {
            throw new RuntimeException("Missing identity field in config");
        }
        if (StringUtils.isBlank(credential)) {
            throw new RuntimeException("Missing credential field in config");
        }
        awsCredentials = new GSCredentials(identity, credential);
        return awsCredentials;
    }

    /**
     * Config properties are copied first and storage params second. An entry with a key set
     * earlier, computed or not, replaces that value.
     */
    private void fillJets3tProperties(Jets3tProperties properties) {
        Set<Property> configProperties = getProperties();
        for (Property property : configProperties) {
            properties.setProperty(property.getName(), property.getValue());
        }
        Map<String, String> params = getStorageProperties().getParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue());
        }
    }

    private void updateRegion(Jets3tProperties properties) {
        // Without an explicit region, one is derived from a known endpoint.
        // "s3-us-west-2.amazonaws.com" gives "us-west-2", written as it stands. With neither,
        // nothing is set.
        if (region == null) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                region = mapper.getRegion();
            }
        }
        if (region != null) {
            properties.setProperty("s3service.default-bucket-location", region);
        }
    }

    /**
     * A missing version is looked up from the endpoint, as for the region. For
     * "s3-eu-west-1.amazonaws.com" the table entry has no version, so nothing is set.
     */
    private void updateAwsVersion(Jets3tProperties properties) {
        if (awsVersion == null) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                awsVersion = mapper.getAwsVersion();
            }
        }
        if (awsVersion != null) {
            properties.setProperty("storage-service.request-signature-version", awsVersion);
        }
    }

    /**
     * A blank endpoint stops initialization here, before the table lookups run.
     */
    private void updateEndpointUrl(Jets3tProperties properties) {
        if (StringUtils.isBlank(endpoint)) {
            throw new RuntimeException("Missing endpoint field in config");
        }
        log.info("Connecting to S3 endpoint: '{}'", endpoint);
        properties.setProperty("s3service.s3-endpoint", endpoint);

    }

    /**
     * A known endpoint supplies its table port: -1 with "s3.amazonaws.com" becomes 443, written as
     * "443". Zero is written as given, unlike the proxy port, which must be positive. An unknown
     * endpoint with a negative port writes nothing.
     */
    private void updatePortNumber(Jets3tProperties properties) {
        if (port < 0) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                port = mapper.getPort();
            }
        }
        if (port >= 0) {
            properties.setProperty("s3service.s3-endpoint-https-port", port + "");
        }
    }


}
