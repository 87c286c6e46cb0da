/*
 * Stores and serves binaries in an S3 bucket under keys derived from their SHA-1. It acts as one
 * provider in a chain: a download 404 or an existence miss is passed on through next(). initialize
 * must run first. It reads the binary-store parameters, builds the client, creates the bucket when
 * allowed and missing, chooses a presigned or client-based storage service, and optionally sets up
 * signed-URL redirects. A positive-only existence cache is filled by uploads and successful
 * checks, cleared per key by deletes, and consulted first when deciding on redirects. License
 * checks apply only after contextCreated and stop again at contextDestroyed.
 */
package org.talleto.addon.filestore.type.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.talleto.addon.filestore.type.CommonCloudProviderMethods;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.talleto.common.ConstantValues;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "s3-storage-v3")
public class S3AwsBinaryProvider extends CloudBinaryProvider implements ContextListener {

    private static final Logger log = LoggerFactory.getLogger(S3AwsBinaryProvider.class);

    private BinaryProviderProtector binaryProviderProtector;
    private AmazonS3 s3;
    private String bucketName;
    private String s3Path;
    /**
     * False until contextCreated; while false, permittedByLicense skips the license check
     * entirely.
     */
    private boolean contextReady = false;
    private boolean allowRedirects;
    private int folderPrefixLength;
    private S3StorageService s3Service;
    private S3SignedUrlRedirectService signedUrlRedirectService;
    /**
     * Existence cache keyed by SHA-1 that only ever stores true, so a missing entry means unknown
     * rather than absent. It is bounded in size and expires entries after write, so an object
     * removed outside this provider can still read as present until its entry expires.
     */
    private Cache<String, Boolean> binaryExistenceCache = CacheBuilder.newBuilder()
            .maximumSize(ConstantValues.binaryProviderArtifactsExistenceCacheSize.getLong())
            .expireAfterWrite(ConstantValues.binaryProviderArtifactsExistenceCacheExpirySeconds.getLong(),
                    TimeUnit.SECONDS).build();

    @Override
    public void initialize() {
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"));
        this.bucketName = getParam("bucketName");
        // Only null is rejected here; an empty bucket name passes this check.
        if (bucketName == null) {
            throw new RuntimeException("Couldn't find bucket name, Please set bucket name in binarystore.xml");
        }
        // Trailing slashes are trimmed because getRelativePath adds its own slash separators.
        s3Path = PathUtils.trimTrailingSlashes(getParam("path"));
        folderPrefixLength = getIntParam("rootFoldersNameLength");
        // Number of leading SHA-1 characters used as a folder name in getRelativePath; anything
        // outside 0 to 5 stops initialization.
        if (folderPrefixLength < 0 || folderPrefixLength > 5) {
            throw new RuntimeException("S3 Binary store folder prefix length must be an integer between 0-5.");
        }
        allowRedirects = getBooleanParam("enableSignedUrlRedirect");

        //Init the service:
        this.s3 = S3ClientBuilder.createS3Client(this);

        if (shouldCreateBucket()) {
            createContainer(bucketName);
        }
        // The storage service wraps the same client and bucket, so it is built only after the
        // bucket has been ensured.
        s3Service = createS3Service();

        // When redirects are off this field stays null; getSignedUrl then fails inside its try,
        // logs the error and returns null.
        if (allowRedirects) {
            signedUrlRedirectService = new S3SignedUrlRedirectService(getParam("bucketName"),
                    getParam("cloudFrontDomainName"), getParam("cloudFrontKeyPairId"),
                    getParam("cloudFrontPrivateKey"), getBooleanParam("httpsOnly"),
                    getIntParam("signedUrlExpirySeconds"));
        }
        if (getBooleanParam("testConnection")) {
            log.debug("Testing S3 connection");
            CommonCloudProviderMethods.test(this, bucketName);
        }

        // Registering for context events is the last step; license checks begin only once
        // contextCreated fires.
        getCallbackService().registerContextListener(this);
    }

    private S3StorageService createS3Service() {
        // Presigned mode needs proxy and connection settings for its own HTTP client, while client
        // mode instead tunes the multipart threshold and transfer threads.
        if (getBooleanParam("usePresigning")) {
            log.debug("Using pre signed S3 storage");
            int signatureExpirySeconds = getIntParam("signatureExpirySeconds");
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.setHost(getParam("proxyHost"));
            proxyConfig.setPort(getIntParam("proxyPort"));
            proxyConfig.setUsername(getParam("proxyIdentity"));
            proxyConfig.setPassword(getParam("proxyCredential"));
            int maxConnections = getIntParam("maxConnections");
            return new S3SignedUrlStorageService(s3, bucketName, signatureExpirySeconds,
                    proxyConfig, maxConnections);
        } else {
            log.debug("Using client based S3 storage");
            long multiPartLimit = getLongParam("multiPartLimit");
            int transferManagerThreads = getIntParam("transferManagerThreads");
            return new S3ClientStorageService(s3, bucketName, multiPartLimit, transferManagerThreads);
        }
    }

    public boolean doesContainerExist(String bucketName) {
        // A parameter selects the older bucket check or the V2 one; both answer for the given
        // bucket on the same client.
        return getBooleanParam("useDeprecatedBucketExistenceCheck") ?
                s3.doesBucketExist(bucketName) : s3.doesBucketExistV2(bucketName);
    }

    public void createContainer(String bucketName) {
        log.debug("Creating S3 bucket {}", bucketName);
        s3.createBucket(bucketName);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        return exists(request, true);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request)
            throws BinaryStorageException, BinaryNotFoundException {
        permittedByLicense();
        log.debug("Downloading item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        try {
            // Only a 404 hands the request to the next provider in the chain. Any other
            // AmazonServiceException is logged and wrapped, and other exceptions propagate
            // unchanged.
            return s3Service.get(getRelativePath(request.getSha1())).getObjectContent();
        } catch (AmazonServiceException se) {
            if (se.getStatusCode() == 404) {
                //move to next provider
                return next().getStream(request);
            } else {
                log.error("Failed to download blob  '{}'  from s3", request.getSha1(), se);
                throw new RuntimeException("Failed to get Stream from s3", se);
            }
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws BinaryStorageException, BinaryRejectedException {
        permittedByLicense();
        log.debug("Adding item '{}' bucket '{}' to s3", binaryStream.getSha1(), bucketName);
        // Only a PreProcessChecksumBinaryStream is accepted, because its SHA-1 is read before the
        // upload to build the object key.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            String sha1 = binaryStream.getSha1();
            s3Service.add(binaryStream, getRelativePath(sha1));

            log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);
            BinaryElement binaryElement = getCallbackService()
                    .createBinaryElement(sha1, binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength());
            // Optional post-write check through the public exists. On a miss that call also
            // records responses from later providers on the request.
            if (ConstantValues.s3existsCheckAfterAddingStream.getBoolean()) {
                BinaryElementRequest request = new BinaryElementRequestImpl(binaryElement);
                if (!exists(request).exists()) {
                    throw new RuntimeException("An error occurred while uploading stream to bucket. Write operation " +
                            "completed, but couldn't verify binary exist.");
                }
            }
            // Cached only after any verification has passed, so canGenerateRedirection can answer
            // for this SHA-1 without calling S3.
            binaryExistenceCache.put(sha1, true);
            return binaryElement;
        } else {
            throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        log.debug("Deleting item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        try {
            boolean deleted = s3Service.delete(getRelativePath(request.getSha1()));
            // The cache entry is dropped only when S3 reports the delete; on false or an error the
            // entry is left to expire.
            if (deleted) {
                binaryExistenceCache.invalidate(request.getSha1());
            }
            return deleted;
        } catch (AmazonServiceException e) {
            log.error("Unable to delete {}", request.getSha1());
            log.debug("", e);
        }
        // Reached only after an AmazonServiceException, which is logged and turned into false.
        return false;
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        // Return infinite size for the storage info
        log.debug("Storage info is not supported in S3 binary provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public void contextCreated() {
        contextReady = true;
    }

    @Override
    public void contextDestroyed() {
        // Turns license checks off again and shuts the storage service down.
        contextReady = false;
        s3Service.shutDown();
    }

    @Override
    public boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        if (!allowRedirects) {
            log.warn("Downloads using S3 signed URLs are disabled in binary store config.");
            return false;
        }
        String sha1 = binaryElement.getSha1();
        // first, we check for the artifact's existence in the cache because it's much faster
        if (binaryExistenceCache.getIfPresent(sha1) != null) {
            log.debug("Artifact with sha1:'{}' present in S3, exists in sha1 cache", sha1);
            return true;
        }
        // if the artifact isn't in the cache, check if it exists in the S3 bucket
        BinaryProvidersResponseMap responseMap = exists(binaryElement, false);
        if (responseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in S3, doesn't exist in cache. " +
                    "Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in S3", sha1);
        // if the artifact doesn't exist in the S3 bucket, we don't allow redirects
        return false;
    }

    @Override
    public String getSignedUrl(BinaryElementRequest request) {
        try {
            String filename = request.getHeaders().get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
            String contentType = request.getHeaders().get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName());
            String userName = request.getHeaders().get(BinaryElementHeaders.USER_NAME.getHeaderName());
            log.debug("Creating a signed url for {}, with content type {}", filename, contentType);
            // Any failure, including a null redirect service when redirects are disabled, is
            // logged and turned into a null return.
            return signedUrlRedirectService.getSignedUrl(s3, getRelativePath(request.getSha1()), filename,
                    contentType, userName);
        } catch (Exception e) {
            log.error("Failed to generate signed url", e);
        }
        return null;
    }

    private BinaryProvidersResponseMap exists(BinaryElementRequest request, boolean checkNextProviders) {
        log.debug("Starting to Check if the item '{}' bucket '{}' exists in GCS", request.getSha1(), bucketName);
        boolean exist = s3Service.exists(getRelativePath(request.getSha1()));
        // The state is recorded on the request itself. request.response() later returns the
        // accumulated map, including any states the next provider adds.
        addResponse(exist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
        if (!exist) {
            if (checkNextProviders) {
                // The next provider's return value is ignored here; its answer reaches the caller
                // through the shared request.
                next().exists(request);
            }
        } else {
            // after successful existence check, if we found that artifact exists in S3, adding the artifact to cache
            // so we do not need to spend more calls to it
            binaryExistenceCache.put(request.getSha1(), true);
        }
        log.debug("Finished to check if the item '{}' bucket '{}' exist in s3", request.getSha1(), bucketName);
        return request.response();
    }

    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }
        // Before contextCreated the method has already returned, so calls made during startup are
        // never blocked.
        String errorMessage = "S3 binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    private boolean shouldCreateBucket() {
        if (ConstantValues.skipAutoBucketCreation.getBoolean()) {
            return false;
        }
        return !doesContainerExist(bucketName);
    }

    private String getRelativePath(String sha1) {
        if (folderPrefixLength == 0) {
            // With prefix length 0 the key is just path/sha1, for example filestore/3f9a....
            return String.join("/", s3Path, sha1);
        }
        // Example with prefix length 2, path filestore and SHA-1 3f9a...: the key is
        // filestore/3f/3f9a..., spreading objects over folders named by their leading characters.
        return String.join("/", s3Path, sha1.substring(0, folderPrefixLength), sha1);
    }
}
