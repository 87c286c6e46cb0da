/*
 * Stores and fetches binaries in a Google Cloud Storage bucket, keyed by SHA-1, as one link in a
 * chain of binary providers. initialize must run first: it reads the configuration, builds a
 * Storage client whose HTTP transport wraps an Apache client that is also kept for direct
 * requests, makes sure the bucket exists, builds an existence cache and registers for context
 * callbacks. Reads and writes sign a short-lived URL with the Storage client and then send the GET
 * or PUT through the shared HTTP client. Existence checks and deletes call the Storage API
 * directly. A miss in this bucket usually hands the request on to next(), and the existence cache
 * is filled by uploads and positive checks and cleared by deletes, so redirect checks can skip a
 * remote lookup.
 */
package org.talleto.addon.filestore.type.googlecloud;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.gax.paging.Page;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.filestore.type.CommonCloudProviderMethods;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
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
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary provider for Google Cloud Storage. Uploads and downloads go through pre-signed URLs.
 */
@BinaryProviderClassInfo(nativeName = "google-storage-v2")
public class GoogleCloudBinaryProvider extends CloudBinaryProvider implements ContextListener {
    private static final Logger log = LoggerFactory.getLogger(GoogleCloudBinaryProvider.class);

    /**
     * Guards reads, writes and handed-out signed URLs, but only while contextReady is true; see
     * permittedByLicense.
     */
    private BinaryProviderProtector binaryProviderProtector;
    private Storage googleService;
    /**
     * Set and cleared by the context callbacks; while false, license checks are skipped entirely.
     */
    private boolean contextReady = false;
    private String bucketName;
    /**
     * Key prefix inside the bucket: either empty or the trimmed path param followed by a slash.
     */
    private String path;
    private boolean enableSignedUrlRedirect;
    /**
     * Lifetime of URLs this provider signs for its own downloads and uploads, separate from
     * signedUrlExpirySeconds, which governs URLs handed out for redirects.
     */
    private int internalSignedUrlExpirySeconds;
    private int signedUrlExpirySeconds;
    /**
     * Passed to FilePersistenceHelper to shape each blob key; initialize rejects values outside
     * 0..6.
     */
    private int folderPrefixLength;
    /**
     * One instance backs both the Storage transport and the signed-URL requests, so the proxy and
     * connection limits apply to both.
     */
    private CloseableHttpClient httpClient;
    /**
     * Holds only true values for SHA-1s seen in the bucket; size is capped and entries expire
     * after a set time, so a miss means unknown, not absent.
     */
    private Cache<String, Boolean> binaryExistenceCache;

    /**
     * Every other method relies on the fields set here. A blank bucket name or a prefix length
     * outside 0..6 stops start-up with a RuntimeException before any client is built.
     */
    public void initialize() {
        // Init binary provider license protector
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"));

        // Read configuration parameters
        bucketName = getParam("bucketName");

        if (StringUtils.isBlank(bucketName)) {
            throw new RuntimeException("Couldn't find bucket name, please set bucket name in binarystore.xml");
        }

        // Example: a path param of " data " gives "data/", so every key starts with "data/"; a
        // blank param leaves keys at the bucket root.
        path = StringUtils.isBlank(getParam("path")) ? "" : getParam("path").trim() + "/";

        // Signed url configurations
        enableSignedUrlRedirect = getBooleanParam("enableSignedUrlRedirect");
        internalSignedUrlExpirySeconds = getIntParam("signatureExpirySeconds");
        signedUrlExpirySeconds = getIntParam("signedUrlExpirySeconds");

        folderPrefixLength = getIntParam("rootFoldersNameLength");
        if (folderPrefixLength < 0 || folderPrefixLength > 6) {
            throw new RuntimeException("Binary store folder prefix length must be an integer between 0-6");
        }

        // Create Google Cloud client
        googleService = createService();

        // With bucketExists true, both the lookup and the creation are skipped; otherwise the
        // bucket is created only when the lookup finds no exact match, and a failed lookup counts
        // as found.
        boolean bucketExists = getBooleanParam("bucketExists");
        log.info("Bucket exists = {}", bucketExists);
        if (!bucketExists && !doesContainerExist(bucketName)) {
            createContainer(bucketName);
        }

        // Create cache to store SHA1 of binaries known to exist in GCS
        binaryExistenceCache = CacheBuilder.newBuilder()
                .maximumSize(ConstantValues.binaryProviderArtifactsExistenceCacheSize.getLong())
                .expireAfterWrite(ConstantValues.binaryProviderArtifactsExistenceCacheExpirySeconds.getLong(),
                        TimeUnit.SECONDS)
                .build();

        // Test the current configuration
        if (getBooleanParam("testConnection")) {
            // Runs the shared cloud test against the bucket only when testConnection is set.
            CommonCloudProviderMethods.test(this, bucketName);
        }

        // Register context listener, to know when artifactory context is created
        getCallbackService().registerContextListener(this);
    }

    /**
     * Credentials come either from the default instance options or from the service account JSON
     * file. The HTTP client built here is stored in the httpClient field, so later signed-URL
     * calls reuse the same client as the Storage transport.
     */
    private Storage createService() {
        StorageOptions.Builder builder;
        if (getBooleanParam("useInstanceCredentials")) {
            builder = StorageOptions.getDefaultInstance().toBuilder();
        } else {
            builder = StorageOptions.newBuilder().setCredentials(buildCredentials());
        }
        // The endpoint param (the one the licence check reads) names the storage host; a bare host name is https
        String endpoint = getParam("endpoint");
        if (StringUtils.isNotBlank(endpoint)) {
            builder.setHost(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        }
        httpClient = configureHttpClient();
        builder.setTransportOptions(newTransportOptions(httpClient));
        return builder.build().getService();
    }

    /**
     * Connection limits are applied first; a proxy, with optional identity and credential, is
     * added only when proxyHost is non-blank and proxyPort is zero or more.
     */
    private CloseableHttpClient configureHttpClient() {
        HttpClientConfigurator clientConfigurator = new HttpClientConfigurator();
        setConnectionParams(clientConfigurator);

        String proxyHost = getParam("proxyHost");
        int proxyPort = getIntParam("proxyPort");
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.setHost(proxyHost);
            proxyConfig.setPort(proxyPort);
            proxyConfig.setUsername(getParam("proxyIdentity"));
            proxyConfig.setPassword(getParam("proxyCredential"));

            clientConfigurator.proxy(proxyConfig);
        }

        CloseableHttpClient httpClient = clientConfigurator.build(true);

        // The same proxy is set again as the built client's default-proxy route parameter, under
        // the same condition as above.
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(proxyHost, proxyPort));
        }
        return httpClient;
    }

    /**
     * maxConnections caps both the whole pool and each route. A timeout of zero or less leaves the
     * configurator's default in place.
     */
    private void setConnectionParams(HttpClientConfigurator clientConfigurator) {
        int maxConnections = getIntParam("maxConnections");
        clientConfigurator.maxTotalConnections(maxConnections).maxConnectionsPerRoute(maxConnections);
        int connectionTimeout = getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            clientConfigurator.connectionTimeout(connectionTimeout);
        }
    }

    /**
     * The factory returns a new ApacheHttpTransport around the same client each time, so every
     * transport the Storage library creates shares that client's pool and proxy.
     */
    private TransportOptions newTransportOptions(CloseableHttpClient httpClient) {
        HttpTransportFactory factory = new HttpTransportFactory() {
            @Override
            public HttpTransport create() {
                return new ApacheHttpTransport(httpClient);
            }
        };
        return HttpTransportOptions.newBuilder().setHttpTransportFactory(factory).build();
    }

    /**
     * Reads the JSON key file named by the home object. The stream is closed by
     * try-with-resources, and any IOException becomes a logged RuntimeException that names the
     * path.
     */
    private ServiceAccountCredentials buildCredentials() {
        try (FileInputStream credentialsStream = new FileInputStream(
                ArtifactoryHome.get().getBinaryStoreGcpCredentialsFile())) {
            return ServiceAccountCredentials.fromStream(credentialsStream);
        } catch (IOException e) {
            String message = "Failed to read json credentials file for authenticating against your bucket in google from path: "
                    + ArtifactoryHome.get().getBinaryStoreGcpCredentialsFile();
            throw logAndReturnRuntimeException(message, e);
        }
    }

    /**
     * Checks whether the bucket exists. If the check itself fails, only a warning is logged and the bucket is
     * assumed to exist.
     *
     * @param bucketName bucket to check
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            // Listing with the bucket name as prefix and only the NAME field keeps the response
            // small. A prefix can match other buckets, so each name is compared exactly. Example:
            // checking "repo" may list "repo" and "repo-old", and only "repo" returns true.
            Page<Bucket> buckets = googleService.list(Storage.BucketListOption.prefix(bucketName),
                    Storage.BucketListOption.fields(Storage.BucketField.NAME));
            for (Bucket bucket : buckets.iterateAll()) {
                if (bucket.getName().equals(bucketName)) {
                    return true;
                }
            }

        } catch (StorageException se) {
            String msg = String.format("Failed to check if bucket '%s' exists: %s - %s",
                    bucketName, se.getCode(), se.getMessage());
            // The full stack trace goes to debug, while the warning carries only the code and
            // message.
            log.debug(msg, se);
            log.warn(msg);
            // Returning true on failure keeps initialize from calling createContainer for a bucket
            // it could not confirm is missing.
            return true;
        }//no bucket name found
        return false;
    }

    /**
     * Creates a new bucket on GCS
     *
     * @param bucketName bucket name to create
     */
    public void createContainer(String bucketName) {
        try {
            // Only the name is set, so location and storage class are left to the service
            // defaults; any StorageException becomes a logged RuntimeException.
            BucketInfo bucketInfo = BucketInfo.of(bucketName);
            googleService.create(bucketInfo);
        } catch (StorageException se) {
            String message = String.format("Failed to create bucket '%s' on GCS: %s - %s ", bucketName, se.getCode(),
                    se.getMessage());
            throw logAndReturnRuntimeException(message, se);
        }
    }

    /**
     * This is the full existence check; on a miss in this bucket, the request is passed on to the
     * next provider.
     */
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        return checkIfExists(request, true);
    }

    /**
     * Records PRESENT or NOT_PRESENT for this provider in the request and returns the request's
     * accumulated response. With checkOtherProviders false, a null blob is not handed to next();
     * canGenerateRedirection uses that to ask about this bucket alone.
     */
    private BinaryProvidersResponseMap checkIfExists(BinaryElementRequest request, boolean checkOtherProviders) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exists in GCS", request, bucketName);
            // Storage.get returns null for a missing blob instead of throwing, so the null test
            // below is the normal miss path.
            Blob blob = googleService.get(bucketName, getBlobPath(request.getSha1()));
            addResponse((blob != null) ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
            if (blob == null) {
                if (checkOtherProviders) {
                    next().exists(request);
                }
            } else {
                binaryExistenceCache.put(request.getSha1(), true);
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS: {}", request, bucketName,
                    blob != null);
            return request.response();
        } catch (StorageException se) {
            // A StorageException goes to translateStorageException, which forwards a 404 to next()
            // without reading checkOtherProviders.
            return translateStorageException(request, se);
        } catch (Exception e) {
            String message = String.format("Failed to check if blob  '%s'  exists in GCS", request);
            throw logAndReturnBinaryStorageException(message, e);
        }
    }

    /**
     * Only code 404 counts as absent: it records NOT_PRESENT, asks the next provider and returns
     * the combined response. Every other code is logged and thrown as a BinaryStorageException.
     */
    private BinaryProvidersResponseMap translateStorageException(BinaryElementRequest binaryElement,
            StorageException se) {
        if (404 == se.getCode()) {
            log.debug("Got 404 exception while checking if the item '{}' bucket '{}' exists in GCS", binaryElement,
                    bucketName);
            addResponse(BinaryElementState.NOT_PRESENT, binaryElement);
            next().exists(binaryElement);
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS", binaryElement, bucketName);
            return binaryElement.response();
        }
        String message = String.format("Failed to check if blob  '%s'  exist in GCS: %s - %s ", binaryElement,
                se.getCode(), se.getMessage());
        throw logAndReturnBinaryStorageException(message, se);
    }

    /**
     * Signs a GET URL valid for internalSignedUrlExpirySeconds and fetches it with the shared
     * client. On a 2xx status, the entity stream is returned with the response left open for the
     * caller to read. On 404, the response is closed and the next provider is asked. Any other
     * status throws.
     */
    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest binaryElementRequest) throws BinaryStorageException,
            BinaryNotFoundException {
        // The license check runs before any signing or network call.
        permittedByLicense();

        String sha1 = binaryElementRequest.getSha1();
        log.debug("Downloading item '{}' bucket '{}' from GCS", sha1, bucketName);
        String fullPath = getBlobPath(sha1);

        try {
            //generate a pre-signed url for downloading the blob with the configured http client
            BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, fullPath).build();
            String signedUrl = googleService.signUrl(blobInfo, internalSignedUrlExpirySeconds, TimeUnit.SECONDS,
                    Storage.SignUrlOption.httpMethod(HttpMethod.GET)).toString();
            CloseableHttpResponse httpResponse = httpClient.execute(new HttpGet(signedUrl));
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (HttpUtils.isSuccessfulResponseCode(statusCode)) {
                return httpResponse.getEntity().getContent();
            } else {
                // The response is closed before throwing or delegating, so its pooled connection
                // is not held.
                IOUtils.closeQuietly(httpResponse);
                if (404 != statusCode) {
                    throw new BinaryStorageException(
                            String.format("Failed to download using signed URL with error code: %d, reason: %s",
                                    statusCode, httpResponse.getStatusLine().getReasonPhrase()));
                }
                //blob not found in this filestore - see if it is available in the next
                return next().getStream(binaryElementRequest);
            }

        } catch (BinaryNotFoundException e) {
            // Rethrown unchanged, so a not-found from a later provider is not wrapped as a storage
            // failure by the catch below.
            throw e;
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to download blob '%s' from GCS", sha1), e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException, BinaryStorageException {
        permittedByLicense();

        // Only streams that already carry a local file and precomputed checksums are accepted,
        // because the upload needs the MD5 and the length up front; anything else throws a
        // RuntimeException.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            PreProcessChecksumBinaryStream preProcInputStream = (PreProcessChecksumBinaryStream) binaryStream;
            return addStream(preProcInputStream.getFile(), preProcInputStream.getSha1(),
                    preProcInputStream.getSha2(), preProcInputStream.getMd5());
        } else {
            throw new RuntimeException("Expecting stream to be instance of " +
                    "PreProcessChecksumBinaryStream");
        }
    }

    /**
     * Uploads the file with a PUT to a URL signed for PUT with the MD5 bound in, all through the
     * shared client. On success, the SHA-1 is cached as present and an element is built from the
     * passed checksums and the file length. Every failure inside the try, including a non-2xx
     * status, is logged and rethrown as an IOException.
     */
    public BinaryElement addStream(File file, String sha1, String sha2, String md5)
            throws IOException, BinaryStorageException {
        log.debug("Starting to add item '{}' bucket '{}' to GCS", sha1, bucketName);

        // A missing file is reported before any signing or network work is done.
        if (!file.exists()) {
            throw new FileNotFoundException("Cannot read from file: " + file.getAbsolutePath());
        }
        // The length is read before the upload and becomes the stored element's size.
        long length = file.length();

        try {
            /*
             The blob is uploaded through a pre-signed url that includes the md5, and the md5 is also sent as the
             Content-MD5 header of the upload request.
            */
            BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, getBlobPath(sha1)).setMd5(fromHexToBase64(md5)).build();
            String signedUrl = googleService.signUrl(blobInfo, internalSignedUrlExpirySeconds, TimeUnit.SECONDS,
                    Storage.SignUrlOption.httpMethod(HttpMethod.PUT), Storage.SignUrlOption.withMd5())
                    .toString();

            HttpPut request = new HttpPut(signedUrl);
            request.addHeader("Content-MD5", fromHexToBase64(md5));
            request.setEntity(new FileEntity(file));

            // try-with-resources closes the response whatever status comes back.
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (!HttpUtils.isSuccessfulResponseCode(statusCode)) {
                    throw new BinaryStorageException(
                            String.format("Failed to upload using signed URL with error code: %d, reason: %s",
                                    statusCode, httpResponse.getStatusLine().getReasonPhrase()));
                }
            }

            log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
            // The cache entry is added only after a 2xx status, so a failed upload never marks the
            // SHA-1 as present.
            binaryExistenceCache.put(sha1, true);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to GCS: %s", sha1, e.getMessage());
            log.error(message, e);
            throw new IOException(message, e);
        }
    }

    /**
     * Example: a 32-character hex MD5 decodes to 16 bytes, which Base64 encodes to 24 characters
     * ending in "==". Malformed hex logs a warning and yields null instead of throwing.
     */
    private String fromHexToBase64(String md5) {
        try {
            return Base64.encodeBase64String(Hex.decodeHex(md5.toCharArray()));
        } catch (DecoderException e) {
            log.warn("Failed to convert md5 from Hex to Base64: " + e.getMessage());
            return null;
        }
    }

    /**
     * The boolean returned by Storage.delete is not read, so any call that does not throw gives
     * true, and a 404 StorageException also gives true. The cache entry is dropped only after the
     * delete call returns.
     */
    @Override
    public boolean delete(BinaryElementRequest binaryElementRequest) {
        String sha1 = binaryElementRequest.getSha1();
        try {
            String fullPath = getBlobPath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, fullPath);
            googleService.delete(bucketName, fullPath);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, fullPath);
            binaryExistenceCache.invalidate(sha1);
            return true;
        } catch (StorageException se) {
            if (404 == se.getCode()) {
                log.debug("Got 404 trying to delete blob '{}' from bucket '{}'", sha1, bucketName);
                return true;
            } else {
                String message = String.format("Failed to delete blob '%s' from GCS: %s - %s ", sha1, se.getCode(),
                        se.getMessage());
                throw logAndReturnBinaryStorageException(message, se);
            }
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to delete blob '%s' from GCS", sha1), e);
        }
    }

    /**
     * Returns false when redirects are off and true on a cache hit. Otherwise it looks only in
     * this bucket, without falling through to later providers on a null blob, and caches a
     * positive answer.
     */
    public boolean canGenerateRedirection(BinaryElementRequest binaryElementRequest) {
        if (!enableSignedUrlRedirect) {
            log.debug("Redirect download requests to use Signed URLs is set to false");
            return false;
        }
        String sha1 = binaryElementRequest.getSha1();

        //check in sha1 cache if we have a hit, return early with success
        if (Boolean.TRUE.equals(binaryExistenceCache.getIfPresent(sha1))) {
            log.debug("Artifact with sha1:'{}' present in GCS sha1 cache", sha1);
            return true;
        }

        BinaryProvidersResponseMap responseMap = checkIfExists(binaryElementRequest, false);
        if (responseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in GCS. Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }

        log.debug("Artifact with sha1:'{}' is not present in GCS", sha1);
        return false;
    }

    /**
     * Builds the URL handed to clients for a redirect. It is signed for GET with
     * signedUrlExpirySeconds, then given query parameters for the download file name, plus the
     * content type and user name when those are non-blank. Any failure is logged and null is
     * returned instead of thrown.
     */
    public String getSignedUrl(BinaryElementRequest binaryElementRequest) {
        permittedByLicense();

        String sha1 = binaryElementRequest.getSha1();
        // A missing artifact name makes getContentDisposition throw, which ends in a null result
        // below.
        String artifactName = binaryElementRequest.getHeaders()
                .get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
        String contentType = binaryElementRequest.getHeaders()
                .get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName());
        String userName = binaryElementRequest.getHeaders()
                .get(BinaryElementHeaders.USER_NAME.getHeaderName());
        log.debug("Getting Signed url for item '{}' sha1 '{}' bucket '{}' from GCS", artifactName, sha1, bucketName);
        try {
            BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, getBlobPath(sha1)).build();
            URL url = googleService.signUrl(blobInfo, signedUrlExpirySeconds, TimeUnit.SECONDS,
                    Storage.SignUrlOption.httpMethod(HttpMethod.GET));
            // Example: artifact "lib.jar" adds response-content-disposition set to
            // attachment;filename="lib.jar", which URIBuilder percent-encodes into the query.
            URIBuilder builder = new URIBuilder(url.toURI()).addParameter("response-content-disposition",
                    getContentDisposition(artifactName));
            if (StringUtils.isNotBlank(contentType)) {
                builder.addParameter("response-content-type", contentType);
            }
            if (StringUtils.isNotBlank(userName)) {
                builder.addParameter(BinaryElementHeaders.USER_NAME.getHeaderName(), userName);
            }
            return builder.toString();
        } catch (Exception e) {
            log.error("Failed to generate signed url", e);
            return null;
        }
    }

    /**
     * Throws on a null or empty name; a blank but non-empty name still passes.
     */
    private String getContentDisposition(String artifactName) {
        if (StringUtils.isEmpty(artifactName)) {
            throw new IllegalStateException("Filename is empty, can't generate signed url without it.");
        }
        return "attachment;filename=\"" + artifactName + "\"";
    }

    /**
     * Reports unlimited capacity instead of querying the bucket.
     */
    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Google Storage binary provider, returning " +
                "infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    /**
     * Called through the listener registered at the end of initialize; from here on, license
     * checks apply.
     */
    @Override
    public void contextCreated() {
        contextReady = true;
    }

    /**
     * Turns license checks off again until the next contextCreated.
     */
    @Override
    public void contextDestroyed() {
        contextReady = false;
    }

    /**
     * Before contextCreated and after contextDestroyed, no check is made. Between them, the
     * protector built in initialize decides, given the message to use if the call is not
     * permitted.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            //license permission is not required
            return;
        }
        String errorMessage = "GCS binary provider is supported only with Enterprise license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * The key is the path prefix plus the helper's relative path for the SHA-1 at the configured
     * prefix length. Every read, write, check and delete uses this same key, so changing path or
     * rootFoldersNameLength points them at different keys than blobs already stored.
     */
    private String getBlobPath(String sha1) {
        return path + FilePersistenceHelper.getRelativePath(sha1, folderPrefixLength);
    }

    /**
     * Logs, then returns the exception instead of throwing it, so callers write throw with it and
     * the compiler sees that the branch ends.
     */
    private RuntimeException logAndReturnBinaryStorageException(String message, Exception e) {
        log.error(message, e);
        return new BinaryStorageException(message, e);
    }

    /**
     * Same pattern as above, but yields a plain RuntimeException for configuration and start-up
     * failures.
     */
    private RuntimeException logAndReturnRuntimeException(String message, Exception e) {
        log.error(message, e);
        return new RuntimeException(message, e);
    }
}
