/*
 * Stores binaries as objects in an S3 bucket through JetS3t, keyed by their SHA-1 under a
 * configured path prefix, as one link in a chain of binary providers. initialize reads the config,
 * builds the JetS3t properties and credentials, creates the bucket if needed, and then picks the
 * object service that every read, write and delete goes through. When a binary is not found here,
 * exists and getStream pass the request to next(). A size-bounded, time-expiring cache holds
 * SHA-1s known to be present so that canGenerateRedirection can skip a remote lookup. A license
 * check runs on reads and writes only after the context listener has been told the context exists.
 */
package org.talleto.addon.filestore.type.jets3t.s3;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.type.CommonCloudProviderMethods;
import org.talleto.addon.filestore.type.jets3t.CommonS3Methods;
import org.talleto.addon.filestore.type.jets3t.Jets3tMapper;
import org.talleto.addon.filestore.type.jets3t.ObjectStorageService;
import org.talleto.addon.filestore.type.jets3t.S3IamBaseService;
import org.talleto.addon.filestore.type.jets3t.utils.Jets3tIoUtils;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.Mimetypes;
import org.jets3t.service.utils.MultipartUtils;
import org.jets3t.service.utils.ServiceUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "s3")
public class S3JetS3tBinaryProvider extends CloudBinaryProvider implements ContextListener {
    private static final Logger log = LoggerFactory.getLogger(S3JetS3tBinaryProvider.class);

    /**
     * Built in initialize from the endpoint parameter and consulted by permittedByLicense.
     */
    private BinaryProviderProtector binaryProviderProtector;

    private String bucketName;
    private String s3Path;
    private S3Bucket s3Bucket;
    private ObjectStorageService<S3Object> s3Service;
    private String region;
    private int port;
    private String endpoint;
    private String awsVersion;
    private RestS3Service jets3tProvider;
    private boolean allowRedirects;
    /**
     * Byte size at which uploads switch from a single put to multipart; it is also the part size
     * handed to MultipartUtils.
     */
    private long multiPartLimit;
    private boolean httpsOnly;
    private int httpsPort;
    /**
     * Stays false until contextCreated is called, and the license check is skipped while it is
     * false.
     */
    private boolean contextReady = false;
    /**
     * Passed to FilePersistenceHelper when building object keys; initialize rejects values outside
     * 0 to 5.
     */
    private int folderPrefixLength;
    /**
     * Holds only positive results (the value is always true), so a missing entry means unknown
     * rather than absent.
     */
    private Cache<String, Boolean> binaryExistenceCache;

    /**
     * The order of the steps matters. The endpoint is reduced to a bare host before the port,
     * version and region steps look up a mapper by it, and the region chosen there is later used
     * to create the bucket. The RestS3Service must exist before the bucket check, and s3Service
     * must be set before the optional connection test. Registration as a context listener comes
     * last, so license checks only start once contextCreated fires.
     */
    public void initialize() {
        this.binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"));
        this.bucketName = getParam("bucketName");
        if (bucketName == null) {
            throw new RuntimeException("Couldn't find bucket name, please set bucket name in binarystore.xml");
        }
        this.s3Path = normalizePath(getParam("path"));
        this.region = getParam("region");
        this.endpoint = getParam("endpoint");
        this.port = getIntParam("port");
        this.awsVersion = getParam("s3AwsVersion");
        this.multiPartLimit = getLongParam("multiPartLimit");
        this.httpsOnly = getBooleanParam("httpsOnly");
        this.httpsPort = getIntParam("httpsPort");
        this.folderPrefixLength = getIntParam("rootFoldersNameLength");
        if (folderPrefixLength < 0 || folderPrefixLength > 5) {
            throw new RuntimeException("S3 Binary store folder prefix length must be an integer between 0-5.");
        }
        boolean testConnection = getBooleanParam("testConnection");
        String identity = getParam("identity");
        String credential = getParam("credential");
        String roleName = getParam("roleName");
        String instanceMetadataUrl = getParam("instanceMetadataUrl");

        int signatureExpirySeconds = getIntParam("signatureExpirySeconds");
        int signedUrlExpirySeconds = getIntParam("signedUrlExpirySeconds");
        // Config-supplied properties are copied in last by fillJets3tProperties, so a config entry
        // with the same name replaces any value set by the steps before it.
        Jets3tProperties properties = new Jets3tProperties();
        setConnectionManagerProps(properties);
        setProxyProperties(properties);
        updateEndpointUrl(properties);
        updatePortNumber(properties);
        updateAwsVersion(properties);
        updateRegion(properties);
        fillJets3tProperties(properties);

        AWSCredentials awsCredentials = createCredentials(identity, credential,
                roleName, instanceMetadataUrl);

        log.debug("Activating Blobstore context with " + properties.toString());
        this.jets3tProvider = new RestS3Service(awsCredentials, null, null, properties);
        // When the bucket lookup itself fails, doesContainerExist reports true, so no creation is
        // attempted.
        if (shouldCreateBucket()) {
            createContainer(bucketName);
        }
        initBinaryExistenceCache();

        // With signatures on, the signature-based service gets the expiry settings and optional
        // CloudFront values; otherwise the plain bucket service is used and no redirects are
        // offered.
        allowRedirects = getBooleanParam("useSignature");
        if (allowRedirects) {
            String cloudFrontDomainName = getParam("cloudFrontDomainName");
            String cloudFrontKeyPairId = getParam("cloudFrontKeyPairId");
            String cloudFrontPrivateKey = getParam("cloudFrontPrivateKey");
            s3Service = new S3SignatureBasedService(bucketName, region, jets3tProvider, httpsOnly, properties,
                    signatureExpirySeconds, signedUrlExpirySeconds, cloudFrontDomainName, cloudFrontKeyPairId, cloudFrontPrivateKey);
        } else {
            s3Service = new S3IamBaseService(bucketName, jets3tProvider);
        }
        if (testConnection) {
            CommonCloudProviderMethods.test(this, bucketName);
        }
        getCallbackService().registerContextListener(this);
    }

    private void initBinaryExistenceCache() {
        binaryExistenceCache = CacheBuilder.newBuilder().
                maximumSize(ConstantValues.binaryProviderArtifactsExistenceCacheSize.getLong()).
                expireAfterWrite(ConstantValues.binaryProviderArtifactsExistenceCacheExpirySeconds.getLong(), TimeUnit.SECONDS).
                build();
    }

    /**
     * A single "/" and blank or null values come back unchanged; any other path goes through
     * PathUtils.trimTrailingSlashes before being used as the key prefix in getFullPath.
     */
    String normalizePath(String path) {
        if (!"/".equals(path) && !StringUtils.isBlank(path)) {
            return PathUtils.trimTrailingSlashes(path);
        }
        return path;
    }

    /**
     * Returns true if bucket should be created
     */
    private boolean shouldCreateBucket() {
        // Creation is skipped only when the application properties are loaded and the skip flag is
        // set; otherwise the bucket is created whenever the lookup finds none.
        if (ArtifactoryHome.get().getArtifactoryProperties() != null &&
                ConstantValues.skipAutoBucketCreation.getBoolean()) {
            return false;
        }
        return !doesContainerExist(bucketName);
    }

    @Override
    public BinaryProvidersResponseMap exists(@Nonnull BinaryElementRequest binaryElement) {
        return checkIfExists(binaryElement, true);
    }

    /**
     * Records PRESENT or NOT_PRESENT for this provider on the request and, if the object is
     * missing and checkOtherProviders is true, asks the next provider as well. The combined map is
     * read back from binaryElement.response(). Service errors are handed to the shared S3 handler,
     * and any other failure is rethrown unchecked. The object details are closed in every case,
     * including when exists returned null.
     */
    private BinaryProvidersResponseMap checkIfExists(@Nonnull BinaryElementRequest binaryElement, boolean checkOtherProviders) {
        StorageObject objectDetails = null;
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exist in s3", binaryElement, bucketName);
            objectDetails = s3Service.exists(getFullPath(binaryElement.getSha1()));
            addResponse(objectDetails != null ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, binaryElement);
            //if not found in this one, try to find in the other if exist
            if (objectDetails == null && checkOtherProviders) {
                next().exists(binaryElement);
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", binaryElement, bucketName);
            return binaryElement.response();
        } catch (ServiceException se) {
            return CommonS3Methods.handleExistsServiceException(binaryElement, this, bucketName, se);
        } catch (Exception e) {//for any other exception (connection or completely unexpected)
            String message = String.format("Failed to check if blob  '%s'  exist in s3", binaryElement);
            log.error(message, e);
            throw new RuntimeException(message, e);
        } finally {
            //To save open handlers
            Jets3tIoUtils.closeQuietly(objectDetails);
        }
    }

    @Nonnull
    @Override
    public InputStream getStream(@Nonnull BinaryElementRequest request) {
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' bucket '{}' from s3", sha1, bucketName);
        String fullPath = getFullPath(sha1);
        try {
            S3Object objectDetails = s3Service.get(fullPath);
            if (objectDetails == null) {
                return next().getStream(request);
            }
            log.debug("Downloading item '{}' bucket '{}' from s3 successfully ended", sha1, bucketName + ":" + fullPath);
            return objectDetails.getDataInputStream();
        } catch (ServiceException se) {
            if (se.getResponseCode() == 404) {
                return next().getStream(request);
            }
            log.error("Failed to download blob  '{}'  from s3", sha1, se);
            throw new RuntimeException("Failed to get Stream from s3", se);
        } catch (Exception e) {//for any other exception (connection or completely unexpected)
            log.error("Failed to download blob  '{}'  from s3", sha1, e);
            throw new RuntimeException("Failed to get Stream from s3", e);
        }
    }

    /**
     * Returns null when the service cannot produce a URL. An UnsupportedOperationException is
     * logged as a warning, any other failure as an error, and neither is rethrown.
     */
    public String getSignedUrl(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        String artifactName = request.getHeaders().get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
        log.debug("Getting Signed url for item '{}' sha1 '{}' bucket '{}' from s3", artifactName, sha1, bucketName);
        String downloadSignedUrl = null;
        try {
            downloadSignedUrl = s3Service.getDownloadSignedUrl(getFullPath(sha1), artifactName);
        } catch (UnsupportedOperationException e) {
            log.warn("", e);
        } catch (Exception e) {
            log.error("Failed to generate signed url", e);
        }
        return downloadSignedUrl;
    }

    /**
     * Returns false at once when signatures are disabled, since there is no signed URL to redirect
     * to. A cache hit returns true with no remote call. Otherwise only this bucket is checked, and
     * a positive result is cached. Negative results are not cached, so every miss for an absent
     * SHA-1 reaches S3 again.
     */
    public boolean canGenerateRedirection(@Nonnull BinaryElementRequest binaryElement) {
        if (!allowRedirects) {
            log.warn("Downloads using S3 signed URLs are disabled in binary store config.");
            return false;
        }
        String sha1 = binaryElement.getSha1();
        if (binaryExistenceCache.getIfPresent(sha1) != null) {
            log.debug("Artifact with sha1:'{}' present in {}, exists in sha1 cache", sha1, getType());
            return true;
        }
        // Checks only this provider, not the rest of the chain
        BinaryProvidersResponseMap binaryProvidersResponseMap = checkIfExists(binaryElement, false);
        if (binaryProvidersResponseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in {}, doesn't exist in cache. Adding it to sha1 cache.", sha1, getType());
            addSha1ToCache(sha1);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in {}", sha1, getType());
        return false;
    }

    private void addSha1ToCache(String sha1) {
        binaryExistenceCache.put(sha1, true);
    }

    @Nonnull
    @Override
    public BinaryElement addStream(@Nonnull BinaryStream inputStream) throws IOException {
        permittedByLicense();
        if (inputStream instanceof PreProcessChecksumBinaryStream) {
            File file = ((PreProcessChecksumBinaryStream) inputStream).getFile();
            String sha1 = inputStream.getSha1();
            String sha2 = inputStream.getSha2();
            String md5 = inputStream.getMd5();
            long length = inputStream.getLength();

            BinaryElement binaryElement;
            if (inputStream.getLength() < multiPartLimit) {
                binaryElement = addSmallStream(file, sha1, sha2, md5, length);
            } else {
                binaryElement = addBigStream(file, sha1, sha2, md5, length);
            }
            if (ConstantValues.s3existsCheckAfterAddingStream.getBoolean()) {
                BinaryElementRequest request = new BinaryElementRequestImpl(sha1, sha2, md5, length);
                // This check goes through exists, so it also consults the rest of the chain when
                // the object is not found here; a positive answer from another provider is enough.
                if (exists(request).exists()) {
                    addSha1ToCache(sha1);
                    return binaryElement;
                }
                throw new RuntimeException("An error occurred while uploading stream to bucket. Write operation completed, but couldn't verify binary exist.");
            } else {
                addSha1ToCache(sha1);
                return binaryElement;
            }
        }
        throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");
    }

    /**
     * Uploads the file with JetS3t's MultipartUtils, splitting it into parts no larger than
     * multiPartLimit bytes and writing straight through jets3tProvider rather than through
     * s3Service. Service errors are reported with their response code and message, and all
     * failures are rethrown as IOException.
     */
    public BinaryElement addBigStream(File file, String sha1, String sha2, String md5, long length) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to s3 by multi part support", sha1, bucketName);
        S3Object object = null;
        try {
            object = createS3Object(file, sha1, sha2, md5);
            MultipartUtils mpUtils = new MultipartUtils(multiPartLimit);
            mpUtils.uploadObjects(bucketName, jets3tProvider, Lists.newArrayList((StorageObject) object), null);

            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
        } catch (ServiceException se) {
            String message = String.format("Failed to put blob '%s' to s3 caused by %s:%s", sha1, se.getResponseCode(),
                    se.getErrorMessage());
            log.error(message, se);
            throw new IOException(message, se);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            log.error(message, e);
            throw new IOException(message, e);
        } finally {
            Jets3tIoUtils.closeQuietly(object);
        }
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in S3JetS3tBinaryProvider binary provider, " +
                "returning infinite storage info");
        // A provider-wide constant is returned, so no bucket size is ever queried.
        return INFINITE_STORAGE_INFO;
    }

    /**
     * Writes the object in one request through s3Service, so the signature-based or plain service
     * chosen in initialize applies. Failures are rethrown as IOException, and both the request
     * object and the returned object are closed afterwards.
     */
    public BinaryElement addSmallStream(File file, String sha1, String sha2, String md5, long length) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to s3", sha1, bucketName);
        S3Object object = null;
        S3Object s3Object = null;
        try {
            object = createS3Object(file, sha1, sha2, md5);
            s3Object = s3Service.add(object);
            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
        } catch (ServiceException se) {
            String message = String.format("Failed to put blob '%s' to s3 caused by %s:%s", sha1, se.getResponseCode(),
                    se.getErrorMessage());
            log.error(message, se);
            throw new IOException(message, se);
        } catch (Exception se) {
            String message = String.format("Failed to put blob '%s' to s3", sha1);
            log.error(message, se);
            throw new IOException(message, se);
        } finally {
            Jets3tIoUtils.closeQuietly(object);
            Jets3tIoUtils.closeQuietly(s3Object);
        }
    }

    /**
     * The object key is the same full path that exists, getStream and delete compute, so reads
     * find what writes store.
     */
    private S3Object createS3Object(File file, String sha1, String sha2, String md5) throws IOException {
        return new S3ObjectArtAdapter(getFullPath(sha1), file, sha2, md5);
    }

    /**
     * Returns true once the service call returns without error. Service errors go to the shared S3
     * delete handler, whose result is returned; other failures are rethrown unchecked.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        try {
            String path = getFullPath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            s3Service.delete(path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
            return true;
        } catch (ServiceException se) {
            return CommonS3Methods.handleDeleteServiceException(sha1, bucketName, se);
        } catch (Exception e) {//for any other exception (connection or completely unexpected)
            String message = String.format("Failed to delete blob  '%s'  from s3", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Stores the created bucket in s3Bucket and uses the region resolved during initialize, which
     * may have come from the endpoint mapper. A service failure is logged with its response code
     * and rethrown unchecked, which aborts initialize.
     */
    public void createContainer(String bucketName) {
        try {
            s3Bucket = jets3tProvider.createBucket(bucketName, region);
        } catch (S3ServiceException e) {
            log.error("Failed to create bucket {} from s3", bucketName);
            String message = String.format("Failed to create bucket from s3 caused by %s:%s",
                    e.getResponseCode(), e.getErrorMessage());
            log.error(message, e);
            throw new RuntimeException("Failed to create bucket from s3", e);
        }
    }

    /**
     * Also stores the fetched bucket in s3Bucket. Any exception is logged and treated as existing,
     * so a failed lookup leads initialize to skip bucket creation rather than attempt it.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            s3Bucket = jets3tProvider.getBucket(bucketName);
            return s3Bucket != null;
        } catch (Exception e) {
            String msg = "Failed to check if bucket exist, bucket " + bucketName + ". " + e.getMessage();
            log.debug(msg, e);
            log.warn(msg);
            return true;
        }
    }

    private void setProxyProperties(Jets3tProperties properties) {
        CommonS3Methods.fillProxyData(this, properties);
    }

    /**
     * A non-blank role name wins: credentials are loaded from EC2 instance data, using the
     * metadata URL when one is given and refreshing them if refreshCredentials is set. Without a
     * role, both identity and credential must be non-blank, otherwise initialize fails with a
     * message naming the missing field.
     */
    private AWSCredentials createCredentials(String identity, String credential,
            String roleName, String instanceMetadataUrl) {
        if (!StringUtils.isBlank(roleName)) {
            boolean refreshCredentials = getBooleanParam("refreshCredentials");
            log.debug("Role name: {}", roleName);
            log.debug("Refresh credentials: {}", refreshCredentials);
            log.debug("Instance metadata url: {}", instanceMetadataUrl);
            if (!StringUtils.isBlank(instanceMetadataUrl)) {
                log.debug("Using instance metadata url {} to load EC2 credentials", instanceMetadataUrl);
                return AWSEC2IAMSessionCredentialsNew.loadFromEC2InstanceDataNew(instanceMetadataUrl, roleName, refreshCredentials);
            } else {
                log.debug("Using role name {} to to load EC2 credentials", roleName);
                return AWSEC2IAMSessionCredentialsNew.loadFromEC2InstanceDataNew(roleName, refreshCredentials);
            }
        } else if (StringUtils.isBlank(identity)) {
            throw new RuntimeException("Missing identity field in config");
        } else if (StringUtils.isBlank(credential)) {
            throw new RuntimeException("Missing credential field in config");
        } else {
            return new AWSCredentials(identity, credential);
        }
    }

    /**
     * Copies every configured provider property under its own name. Because this is the last
     * property step in initialize, these values win over the ones set before it.
     */
    private void fillJets3tProperties(Jets3tProperties properties) {
        Set<Property> configProperties = this.getProperties();
        for (Property property : configProperties) {
            properties.setProperty(property.getName(), property.getValue());
        }
    }

    private void updateRegion(Jets3tProperties properties) {
        // An explicit region wins. Otherwise it is derived from the endpoint when a known mapper
        // matches. The JetS3t location is the region as it stands, e.g. "eu-west-1".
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
     * Works like updateRegion: an explicit version is kept, otherwise the version comes from the
     * mapper matched by endpoint, and nothing is set if neither yields one.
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
        //http or https, simply the endpoint name
        URI uri = URI.create(endpoint);
        if (uri.getScheme() != null) {
            endpoint = uri.getHost();
        } else {
            endpoint = uri.getPath();
        }
        //and tell jets3t to work only with endpoint
        properties.setProperty("s3service.s3-endpoint", endpoint);
        String httpsOnlyString = Boolean.toString(httpsOnly);
        properties.setProperty("s3service.https-only", httpsOnlyString);
        properties.setProperty("binary.provider.s3.https.only", httpsOnlyString);
    }

    /**
     * A negative port means none was configured; in that case the mapper matched by endpoint
     * supplies one if there is a match. Any port of zero or more is written as is. The HTTPS port
     * is written only when it is zero or more and is never taken from the mapper.
     */
    private void updatePortNumber(Jets3tProperties properties) {
        if (port < 0) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                port = mapper.getPort();
            }
        }
        if (port >= 0) {
            properties.setProperty("s3service.s3-endpoint-http-port", "" + port);
        }
        if (httpsPort >= 0) {
            properties.setProperty("s3service.s3-endpoint-https-port", "" + httpsPort);
        }
    }

    /**
     * Runs first, so these defaults can be replaced by same-named config properties copied in
     * later.
     */
    private static void setConnectionManagerProps(Jets3tProperties properties) {
        // Connection manager timeout of 2 minutes
        properties.setProperty("httpclient.connection-manager-timeout", "120000");
        // count of parallel connections
        properties.setProperty("httpclient.max-connections", "100");
    }

    /**
     * Does nothing until contextCreated has run; after that, each read and write asks the
     * protector to assert permission with the HA license message.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }
        String errorMessage = "S3 binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * Called by the callback service once this provider has registered as a context listener,
     * which turns on the license check.
     */
    public void contextCreated() {
        this.contextReady = true;
    }

    public void contextDestroyed() {
        this.contextReady = false;
    }

    /**
     * Get the full file path of the binary in the bucket
     *
     * @param sha1 Checksum of the file
     * @return Absolute binary path in S3.
     */
    private String getFullPath(String sha1) {
        // Keys are the normalized s3Path, then "/", then FilePersistenceHelper's relative path for
        // the SHA-1 at the configured prefix length.
        return s3Path + "/" + FilePersistenceHelper.getRelativePath(sha1, folderPrefixLength);
    }

    /**
     * Adapts a local file into a JetS3t upload object. The content length comes from the file size
     * and the content type is guessed from the file by JetS3t's Mimetypes. The file is set as the
     * data source, and the hex MD5 and SHA-256 strings are decoded to bytes and attached as the
     * object's hashes.
     */
    static class S3ObjectArtAdapter extends S3Object {
        S3ObjectArtAdapter(String fullPathName, File file, String sha256, String md5) throws IOException {
            super(fullPathName);
            setContentLength(file.length());
            setContentType(Mimetypes.getInstance().getMimetype(file));

            if (!file.exists()) {
                throw new FileNotFoundException("Cannot read from file: " + file.getAbsolutePath());
            }
            setDataInputFile(file);
            setMd5Hash(ServiceUtils.fromHex(md5));
            setSHA256Hash(ServiceUtils.fromHex(sha256));
        }
    }
}
