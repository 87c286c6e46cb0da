/*
 * Stores and fetches content-addressed binaries in an S3 bucket through the JetS3t client.
 * initialize reads the settings, builds a Jets3tProperties object, creates the RestS3Service,
 * makes sure the bucket exists, picks a signed-URL or plain ObjectSotrageService, and then runs a
 * write-read-delete round trip. Each blob lives at s3Path plus "/" plus the relative path that
 * BinaryProviderHelper derives from its SHA-1. Reads that find nothing fall back to the next
 * provider in the chain, and writes check the MD5 that S3 reports against one computed locally.
 * initialize must run before any other call, because the client and service fields start out null.
 */
package org.talleto.addon.filestore.s3.jets3t;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.MultipartUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

/**
 * AWS implementation of the <code>BinaryProvider</code>. Stores, retrieves and deleted data from AWS.
 */
@BinaryProviderClassInfo(nativeName = "s3")
public class S3JetS3tBinaryProvider extends BinaryProviderBase {
    private static final Logger log = LoggerFactory.getLogger(S3JetS3tBinaryProvider.class);

    private String bucketName;
    /**
     * Key prefix for every blob, joined to the relative path with a single slash.
     */
    private String s3Path;
    /**
     * Set as a side effect of both doesBucketExist and createBucket.
     */
    private S3Bucket s3Bucket;
    /**
     * Chosen in initialize and used for single-part puts, gets, existence checks and deletes;
     * multipart uploads and bucket calls go straight to jets3tProvider instead.
     */
    private ObjectSotrageService<S3Object> s3Service;
    private String region;
    /**
     * A negative value means not configured, and updatePortNumber may then fill it from a mapper.
     */
    private int port;
    private String endpoint;
    private String awsVersion;
    private RestS3Service jets3tProvider;
    /**
     * Files strictly smaller than this are sent in one request; it is also the part size passed to
     * MultipartUtils for larger files.
     */
    private long multiPartLimit;
    private boolean httpsOnly;

    public void initialize() {
        bucketName = getParam("bucketName", getStorageProperties().getS3BucketName());
        s3Path = getParam("path", getStorageProperties().getS3BucketPath());
        region = getParam("region", getStorageProperties().getS3Region());
        endpoint = getParam("endpoint", getStorageProperties().getS3Entpoint());
        port = getIntParam("port", getStorageProperties().getS3EntpointPort());
        awsVersion = getParam("awsVersion", getStorageProperties().getS3AwsVersion());
        multiPartLimit = getLongParam("multiPartLimit", getStorageProperties().getMultiPartLimit());
        httpsOnly = getBooleanParam("httpsOnly", getStorageProperties().isHttpsOnly());

        String identity = getParam("identity", getStorageProperties().getS3Identity());
        String credential = getParam("credential", getStorageProperties().getS3Credential());

        // These steps must run in this order because updateEndpointUrl reduces endpoint to a host,
        // and the port, version and region lookups all search by that reduced value.
        // fillJets3tProperties runs last, so any configured property or param with the same name
        // overrides what was set here.
        Jets3tProperties properties = new Jets3tProperties();
        setProxyProperties(properties);
        updateEndpointUrl(properties);
        updatePortNumber(properties);
        updateAwsVersion(properties);
        updateRegion(properties);
        fillJets3tProperties(properties);
        AWSCredentials awsCredentials = setCredentials(identity, credential);

        log.debug("Activating Blobstore context with {}", properties.toString());
        jets3tProvider = new RestS3Service(awsCredentials, null, null, properties);
        // Runs only after the client exists, and the region, possibly derived above, decides where
        // a new bucket is created.
        if (!doesBucketExist(bucketName)) {
            createBucket(bucketName);
        }
        // Signature mode sends object calls through pre-signed URLs; otherwise S3IamBaseService
        // uses the same client directly.
        if (getBooleanParam("use.signature", getStorageProperties().useSignature())) {
            s3Service = new S3SignatureBasedService(bucketName, region, jets3tProvider, awsCredentials);
        } else {
            s3Service = new S3IamBaseService(bucketName, jets3tProvider);
        }
        // Runs last because it needs s3Service, and any failure aborts initialization with a
        // RuntimeException.
        testS3();
    }

    @Override
    public boolean exists(String sha1) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            boolean exist = false;
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String fullPath = s3Path + "/" + path;
            // A null result counts as absent.
            StorageObject objectDetails = s3Service.exists(fullPath);
            if (objectDetails != null) {
                exist = true;
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", sha1, bucketName);
            return exist;
        } catch (Exception e) {
            // A 404 reported as a ServiceException also means absent rather than failure, and
            // every other error is rethrown wrapped.
            if ((e instanceof ServiceException) && (404 == ((ServiceException) e).getResponseCode())) {
                return false;
            }
            String message = String.format("Failed to check if blob  '%s'  exist in s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public InputStream getStream(String sha1) {
        log.debug("Downloading item '{}' bucket '{}' from s3", sha1, bucketName);
        S3Object objectDetails;
        String path = BinaryProviderHelper.getRelativePath(sha1);
        String fullPath = s3Path + "/" + path;
        try {
            objectDetails = s3Service.get(fullPath);

            // no connection error is thrown by the Amazon client, if the file does not exist.
            if (objectDetails == null) {
                // binary does not exist - call delegator
                return next().getStream(sha1);
            }
            log.debug("Downloading item '{}' bucket '{}' from s3 successfully ended", sha1,
                    bucketName + ":" + fullPath);
            // The caller must close the returned stream.
            return objectDetails.getDataInputStream();
        } catch (ServiceException se) {
            // Only a 404 falls through to the next provider; other service errors fail the read.
            if (se.getResponseCode() == 404) {
                // binary does not exist - call delegator
                return next().getStream(sha1);
            }
            log.error("Failed to download blob  '{}'  from s3", sha1, se);
            throw new RuntimeException("Failed to get Stream from s3", se);
        } catch (Exception e) {
            log.error("Failed to download blob  '{}'  from s3", sha1, e);
            throw new RuntimeException("Failed to get Stream from s3", e);
        }
    }

    @Override
    public BinaryInfo addStream(InputStream inputStream) throws IOException {
        // Only file-backed streams are accepted, because the upload needs the file's length and
        // its name, which is taken as the SHA-1.
        if (inputStream instanceof FileWrappingInputStream) {
            File file = ((FileWrappingInputStream) inputStream).getFile();
            String sha1 = file.getName();
            // This local MD5 is later compared with the hash that S3 reports back.
            String md5 = Checksums.calculate(file, ChecksumType.md5).getChecksum();
            // The comparison is strict, so with a limit of 104857600 bytes a file of exactly that
            // size goes the multipart way.
            if (file.length() < multiPartLimit) {
                return addSmallStream(file, sha1, md5);
            } else {
                return addBigStream(file, sha1, md5);
            }
        } else {
            throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");
        }
    }

    private BinaryInfo addBigStream(File file, String sha1, String md5) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to s3 by multi part support", sha1, bucketName);
        long length = file.length();
        try {
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String blobPath = s3Path + "/" + path;
            // This path bypasses s3Service and uploads with jets3tProvider directly, in parts no
            // larger than multiPartLimit.
            S3Object object = new S3Object(file);
            object.setKey(blobPath);
            object.setContentLength(file.length());
            MultipartUtils mpUtils = new MultipartUtils(multiPartLimit);
            mpUtils.uploadObjects(bucketName, jets3tProvider, Lists.<StorageObject>newArrayList(object), null);
            String hex = hex(object.getMd5HashAsBase64());
            // A mismatch throws inside the try, so callers see it as an IOException wrapping this
            // RuntimeException.
            if (!hex.equals(md5)) {
                throw new RuntimeException("Failed to upload blob to s3");
            }
            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            return new BinaryInfoImpl(length, md5, sha1);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, e);
        }
    }

    private BinaryInfo addSmallStream(File file, String sha1, String md5) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to s3", sha1, bucketName);
        long length = file.length();
        S3Object object = null;
        try {
            String path = BinaryProviderHelper.getRelativePath(sha1);
            String blobPath = s3Path + "/" + path;
            object = new S3Object(blobPath);
            // The file is attached as the data source, and the finally block closes whatever input
            // stream the object opened from it.
            object.setDataInputFile(file);
            object.setKey(blobPath);
            object.setContentLength(file.length());
            S3Object s3Object = s3Service.add(blobPath, object);
            // The returned object, not the one sent, supplies the hash that is checked.
            String hex = hex(s3Object.getMd5HashAsBase64());
            if (!hex.equals(md5)) {
                throw new RuntimeException("Failed to upload blob to s3");
            }
            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            return new BinaryInfoImpl(length, md5, sha1);
        } catch (ServiceException se) {
            // The service's own error text is logged before the exception is wrapped in an
            // IOException.
            log.error(se.getErrorMessage());
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, se);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            throw new IOException(message, e);
        } finally {
            if (object != null) {
                object.closeDataInputStream();
            }
        }
    }

    /**
     * Converts a Base64 digest to lowercase hex with two digits per byte, so a 16-byte MD5 yields
     * 32 characters. The MIME decoder also accepts line breaks in the input.
     */
    public String hex(String base64Md5) throws IOException {
        byte[] array = Base64.getMimeDecoder().decode(base64Md5);
        StringBuilder hex = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // Masking with 0xFF turns a negative byte into 0..255, so byte -1 becomes 255 and
            // gives "ff".
            String digit = Integer.toHexString(0xFF & b);
            // Pads values below 16, so byte 10 gives "a", which is written as "0a".
            if (digit.length() == 1) {
                hex.append('0');
            }
            hex.append(digit);
        }
        return hex.toString();
    }

    @Override
    public boolean delete(String sha1) {
        try {
            String path = s3Path + "/" + BinaryProviderHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            s3Service.delete(path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
            // Returns true whenever the service call does not throw; failures surface as a
            // RuntimeException, never as false.
            return true;
        } catch (Exception e) {
            String message = String.format("Failed to delete blob  '%s'  from s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
   }

    public void createBucket(String bucketName) {
        try {
            // The bucket is created in the configured or derived region and kept in s3Bucket.
            s3Bucket = jets3tProvider.createBucket(bucketName, region);
        } catch (S3ServiceException e) {
            log.error("Failed to create bucket {} from s3", bucketName);
            throw new RuntimeException("Failed to create bucket from s3", e);
        }
    }

    public boolean doesBucketExist(String bucketName) {
        try {
            s3Bucket = jets3tProvider.getBucket(bucketName);
            // Only a null result means missing; any exception becomes a RuntimeException and stops
            // initialize.
            if (s3Bucket == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to check if bucket {} exist in s3", bucketName);
            throw new RuntimeException("Failed to check if bucket exist in s3", e);
        }
    }

    /**
     * Test connect with S3. if anything failed will throw RuntimException
     */
    private void testS3() {
        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        InputStream sSstream = null;
        InputStream uuidStream = null;
        try {
            // A scratch directory under the data dir holds the probe file, and mkdir creates only
            // one level, so the data dir must already exist.
            File dataDir = ArtifactoryHome.get().getHaAwareDataDir();
            File s3Dir = new File(dataDir, "s3-startup");
            if (!s3Dir.exists()) {
                boolean mkdir = s3Dir.mkdir();
                if (!mkdir) {
                    throw new RuntimeException("Failed to test connection with s3. Reason: couldn't create directory : "
                            + dataDir.getAbsolutePath());
                }
            }
            // The UUID serves as both file name and content, so addStream treats it as the SHA-1
            // key and the read-back can be checked against the name.
            String outUUID = UUID.randomUUID().toString();
            uuidFile = new File(s3Dir, outUUID);
            fileOutputStream = new FileOutputStream(uuidFile);
            fileOutputStream.write(outUUID.getBytes("utf-8"));
            fileOutputStream.flush();
            uuidStream = new FileWrappingInputStream(uuidFile);
            addStream(uuidStream);
            // A missing key sends getStream to the next provider rather than failing at this
            // point.
            sSstream = getStream(outUUID);
            // The whole stream is read before the comparison.
            byte[] buffer = IOUtils.toByteArray(sSstream);
            String inUUID = new String(buffer, "utf-8");
            if (!outUUID.equals(inUUID)) {
                throw new RuntimeException("Failed to test connection with s3 server. " +
                        "Reason found mismatch between remote file " + inUUID + "and local file: " +
                        uuidFile.getAbsolutePath());
            }
            // The remote copy is removed by the same key it was stored under.
            boolean delete = delete(inUUID);
            if (!delete) {
                log.error("Failed to delete " + inUUID + " file from s3 during s3 startup test");
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to test connection with s3.", e);
        } finally {
            // This runs on success and failure alike; the local probe file is always removed, and
            // an error is logged if that fails.
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(sSstream);
            IOUtils.closeQuietly(uuidStream);
            if (uuidFile != null) {
                boolean delete = uuidFile.delete();
                if (!delete) {
                    log.error("Failed to delete " + uuidFile.getAbsolutePath() + " file from file system during" +
                                    " s3 startup test");
                }
            }

        }
    }

    /**
     * Copies each proxy setting into the JetS3t properties only when present: the port only when
     * positive, and the host, user and password when non-null. Autodetection is turned off when
     * the port is zero or more or any string is non-blank, so a port of 0 sets no port but still
     * disables it.
     */
    public void setProxyProperties(Jets3tProperties properties) {
        int proxyPort = getIntParam("proxy-port", getStorageProperties().getS3ProxyPort());
        String proxyHost = getParam("proxy-host", getStorageProperties().getS3ProxyHost());
        String proxyIdentity = getParam("proxy-identity", getStorageProperties().getS3ProxyIdentity());
        String proxyCredential = getParam("proxy-credential", getStorageProperties().getS3ProxyCredential());
        if (proxyPort > 0) {
            properties.setProperty("httpclient.proxy-port", proxyPort + "");
        }
        if (proxyHost != null) {
            properties.setProperty("httpclient.proxy-host", proxyHost);
        }
        if (proxyIdentity != null) {
            properties.setProperty("httpclient.proxy-user", proxyIdentity);
        }
        if (proxyCredential != null) {
            properties.setProperty("httpclient.proxy-password", proxyCredential);
        }
        if (proxyPort >= 0 || StringUtils.isNotBlank(proxyHost) || StringUtils.isNotBlank(proxyIdentity) ||
                StringUtils.isNotBlank(proxyCredential)) {
            properties.setProperty("httpclient.proxy-autodetect", "false");
        }

    }

    private AWSCredentials setCredentials(String identity, String credential) {
        // A blank or null identity or credential fails initialize before any client is built.
        if (StringUtils.isBlank(identity)) {
            throw new RuntimeException("Missing identity field in config");
        }
        if (StringUtils.isBlank(credential)) {
            throw new RuntimeException("Missing credential field in config");
        }
        return new AWSCredentials(identity, credential);
    }

    /**
     * Copies the configured properties first and then the storage params, so a param overrides a
     * property of the same name; both override anything the update methods set earlier.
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
        // When no region is configured, it is derived from the endpoint when the host is known to
        // Jets3tMapper. The region is the default bucket location as it stands, e.g. "eu-west-1".
        if (region == null) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                region = mapper.getRegion();
            }
        }
        // The derived value is stored back in region, so createBucket and the signature service
        // use it too.
        if (region != null) {
            properties.setProperty("s3service.default-bucket-location", region);
        }
    }
    /**
     * Uses the configured version, or else one from the mapper matched to the endpoint; when
     * neither exists, no signature version property is set.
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

    private void updateEndpointUrl(Jets3tProperties properties) {
        if (StringUtils.isBlank(endpoint)) {
            throw new RuntimeException("Missing endpoint field in config");
        }
        log.info("Connecting to S3 endpoint: '{}'", endpoint);
        URI uri = URI.create(endpoint);
        if(uri.getScheme() != null) {
            endpoint = uri.getHost();
        } else {
            endpoint = uri.getPath();
        }
        properties.setProperty("s3service.s3-endpoint", endpoint);
        properties.setProperty("s3service.https-only", httpsOnly + "");
    }

    private void updatePortNumber(Jets3tProperties properties) {
        // A negative value means unset, so with -1 and no matching mapper no port property is
        // written.
        if (port < 0 ) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                port = mapper.getPort();
            }
        }
        if (port >= 0) {
            // Written as the HTTPS port property whatever httpsOnly is.
            properties.setProperty("s3service.s3-endpoint-https-port", port + "");
        }
    }

}
