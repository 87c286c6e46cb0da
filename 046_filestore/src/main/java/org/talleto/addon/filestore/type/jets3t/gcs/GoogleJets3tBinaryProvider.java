/*
 * Binary provider that stores blobs in a Google Cloud Storage bucket through jets3t, keying each
 * blob as the configured path, a slash, and the relative path derived from its SHA-1. initialize
 * must run first: it builds the properties, credentials and GoogleStorageService, ensures the
 * bucket exists, wraps the client in GoogleBaseService and registers for context callbacks. Reads
 * and existence checks that miss fall through to next() in the provider chain. Uploads and
 * downloads pass a license check that is active only between contextCreated and contextDestroyed.
 */
package org.talleto.addon.filestore.type.jets3t.gcs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.type.CommonCloudProviderMethods;
import org.talleto.addon.filestore.type.jets3t.CommonS3Methods;
import org.talleto.addon.filestore.type.jets3t.Jets3tMapper;
import org.talleto.addon.filestore.type.jets3t.utils.Jets3tIoUtils;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.security.GSCredentials;
import org.jets3t.service.utils.Mimetypes;
import org.jets3t.service.utils.ServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "google-storage")
public class GoogleJets3tBinaryProvider extends CloudBinaryProvider implements ContextListener {

    private static final Logger log = LoggerFactory.getLogger(GoogleJets3tBinaryProvider.class);

    /**
     * Created in initialize from the endpoint parameter; only permittedByLicense consults it.
     */
    private BinaryProviderProtector binaryProviderProtector;

    private String bucketName;
    private String path;
    private int port;
    private String endpoint;
    /**
     * Raw client, used directly for bucket checks and creation. Object calls go through service,
     * which wraps this client.
     */
    private GoogleStorageService googleService;
    private GoogleBaseService service;
    private boolean httpsOnly;
    private int httpsPort;

    /**
     * Set by the context callbacks. While it is false, permittedByLicense lets every call through.
     */
    private boolean contextReady = false;

    /**
     * Order matters here. The properties must be complete before the client is built, and the
     * client must exist before the bucket check and creation use it. The bucket is ensured before
     * the wrapper is built and before the optional test connection. Config properties are applied
     * last, so any key they share with an earlier step replaces that step's value.
     */
    public void initialize() {
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"));
        this.bucketName = getParam("bucketName");
        if (bucketName == null) {
            throw new RuntimeException("Couldn't find bucket name, please set bucket name in storage.properties");
        }
        this.path = getParam("path");
        this.endpoint = getParam("endpoint");
        this.httpsOnly = getBooleanParam("httpsOnly");
        this.port = getIntParam("port");
        this.httpsPort = getIntParam("httpsPort");
        boolean bucketExists = getBooleanParam("bucketExists");
        boolean testConnection = getBooleanParam("testConnection");
        String identity = getParam("identity");
        String credential = getParam("credential");
        Jets3tProperties properties = new Jets3tProperties();
        setProxyProperties(properties);
        updateHttpOnly(properties);
        updateEndpointUrl(properties);
        updatePortNumber(properties);
        fillJets3tProperties(properties);
        // Throws when identity or credential is blank, after the properties are built but before
        // any network call.
        GSCredentials gsCredentials = setCredentials(identity, credential);
        log.debug("Activating Blobstore context with " + properties.toString());
        log.info("Bucket exists = {}", bucketExists);
        this.googleService = createService(properties, gsCredentials);
        // With bucketExists set, the bucket is assumed present and no request is made. Otherwise a
        // bucket reported as missing is created.
        if (!bucketExists && !doesContainerExist(bucketName)) {
            createContainer(bucketName);
        }
        this.service = new GoogleBaseService(bucketName, googleService);
        if (testConnection) {
            CommonCloudProviderMethods.test(this, bucketName);
        }
        // Registration comes last; until contextCreated arrives, license checks are skipped.
        getCallbackService().registerContextListener(this);
    }

    /**
     * The checked ServiceException is rethrown unchecked, which aborts initialize.
     */
    private GoogleStorageService createService(Jets3tProperties properties, GSCredentials awsCredentials) {
        try {
            return new GoogleStorageService(awsCredentials, null, null, properties);
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        GSObject objectDetails = null;
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exist in GCS", binaryElement, bucketName);
            String path = FilePersistenceHelper.getRelativePath(binaryElement.getSha1());
            String fullPath = this.path + "/" + path;
            objectDetails = service.exists(fullPath);
            // Records PRESENT or NOT_PRESENT for this provider in the request's response map. The
            // next provider is asked only on a miss, so a hit ends the chain here.
            BinaryElementState state = objectDetails != null ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT;
            addResponse(state, binaryElement);
            if (objectDetails == null) {
                next().exists(binaryElement);
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exist in GCS", binaryElement, bucketName);
            return binaryElement.response();
        } catch (ServiceException se) {
            // A 404 is treated like a miss, recording NOT_PRESENT and calling next(). Other
            // service errors become IllegalStateException, and non-service errors become
            // RuntimeException.
            return CommonS3Methods.handleExistsServiceException(binaryElement, this, bucketName,se);
        } catch (Exception e) {
            String message = String.format("Failed to check if blob  '%s'  exist in GCS", binaryElement);
            log.error(message, e);
            throw new RuntimeException(message, e);
        } finally {
            // Releases the details object whether the lookup succeeded or failed.
            Jets3tIoUtils.closeQuietly(objectDetails);
        }
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        // The license is checked before any network request is made.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' bucket '{}' from GCS", sha1, bucketName);
        String path = FilePersistenceHelper.getRelativePath(sha1);
        String fullPath = this.path + "/" + path;
        try {
            GSObject objectDetails = service.get(fullPath);
            // A null object or a 404 both defer to the next provider; other failures are logged
            // and wrapped in RuntimeException.
            if(objectDetails == null) {
                return  next().getStream(request);
            }
            log.debug("Downloading item '{}' bucket '{}' from GCS successfully ended", sha1, bucketName + ":" + fullPath);
            // The open data stream is handed to the caller, who must close it.
            return objectDetails.getDataInputStream();
        } catch (ServiceException e) {
            if (e.getResponseCode() == 404) {
                return next().getStream(request);
            }
            log.error("Failed to download blob  '{}'  from GCS",sha1,  e);
            throw new RuntimeException("Failed to get Stream from GCS", e);
        } catch (Exception e) {
            log.error("Failed to download blob  '{}'  from GCS",sha1,  e);
            throw new RuntimeException("Failed to get Stream from GCS", e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream inputStream) throws IOException {
        permittedByLicense();
        // Only a PreProcessChecksumBinaryStream is accepted, because the upload needs a local file
        // and the SHA-1, SHA-2 and MD5 computed beforehand. Any other stream type is rejected with
        // a RuntimeException.
        if (inputStream instanceof PreProcessChecksumBinaryStream) {
            PreProcessChecksumBinaryStream preProcIS = (PreProcessChecksumBinaryStream) inputStream;
            File file = preProcIS.getFile();
            return addSmallStream(file, preProcIS.getSha1(), preProcIS.getSha2(), preProcIS.getMd5());
        } else {
            throw new RuntimeException("Expecting stream to be instance of FileWrappingInputStream");
        }
    }


    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Google Storage binary provider, returning infinite storage info");
        // No quota is queried, so callers see unlimited capacity.
        return INFINITE_STORAGE_INFO;
    }

    /**
     * The length is taken from the local file before upload and goes into the returned
     * BinaryElement together with the supplied digests; the remote response is not inspected. A
     * ServiceException becomes an IOException carrying the HTTP status and error message. Both
     * objects are closed whether the upload succeeds or fails.
     */
    public BinaryElement addSmallStream(File file, String sha1, String sha2, String md5) throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to GCS", sha1, bucketName);
        long length = file.length();
        GSObject object = null;
        GSObject gsObject = null;
        try {
            object = createGSObject(file, sha1, md5);
            gsObject = service.add(object);
            log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
        } catch (ServiceException se) {
            String message = String
                    .format("Failed to put blob '%s' to GCS caused by %s:%s", sha1,
                            se.getResponseCode(), se.getErrorMessage());
            log.error(message, se);
            throw new IOException(message, se);
        } finally {
            Jets3tIoUtils.closeQuietly(object);
            Jets3tIoUtils.closeQuietly(gsObject);
        }
    }

    /**
     * Uses the same key layout as exists, getStream and delete, so a blob uploaded here is found
     * by them.
     */
    private GSObject createGSObject(File file, String sha1, String md5) throws IOException {
        String path = FilePersistenceHelper.getRelativePath(sha1);
        String blobPath = this.path + "/" + path;
        return new G3ObjectArtAdapter(blobPath, file, sha1, md5);
    }

    /**
     * Sets the size and MIME type from the file, then attaches the file as the data source. The
     * MD5 is decoded from hex to bytes and set as the object's hash. A missing file raises
     * FileNotFoundException.
     */
    static class G3ObjectArtAdapter extends GSObject {
        public G3ObjectArtAdapter(String fname, File file, String sha1, String md5) throws IOException {
            super(fname);
            setContentLength(file.length());
            setContentType(Mimetypes.getInstance().getMimetype(file));
            if (!file.exists()) {
                throw new FileNotFoundException("Cannot read from file: " + file.getAbsolutePath());
            } else {
                setDataInputFile(file);
                setMd5Hash(ServiceUtils.fromHex(md5));
            }
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        try {
            String path = this.path + "/" +  FilePersistenceHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from bucket {}: '{}'", bucketName, path);
            service.delete(path);
            log.debug("Finished to Delete from bucket {}: '{}'", bucketName, path);
            return true;
        } catch (ServiceException se) {
            return CommonS3Methods.handleDeleteServiceException(sha1, bucketName, se);
        } catch (Exception e) {
            String message = String.format("Failed to delete blob '%s' from GCS", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }


    public void createContainer(String bucketName) {
        try {
            googleService.createBucket(bucketName);
        } catch (ServiceException e) {
            log.error("Failed to create bucket {} on GCS --> {}:{}", bucketName, e.getErrorCode(),
                    e.getErrorMessage());
            throw new RuntimeException("Failed to create bucket on GCS", e);
        }
    }

    /**
     * A bucket status of 0 counts as existing; otherwise a non-null getBucket result decides. Any
     * exception is logged and answered with true, so initialize then skips creating the bucket.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            int bucketStatus = googleService.checkBucketStatus(bucketName);
            return 0 == bucketStatus || googleService.getBucket(bucketName) != null;
        } catch (Exception e) {
            String msg = "Failed to check if bucket exist, bucket " + bucketName + ". " + e.getMessage();
            log.debug(msg, e);
            log.warn(msg);
            return true;
        }
    }

    private void setProxyProperties(Jets3tProperties s3Properties) {
        CommonS3Methods.fillProxyData(this, s3Properties);
    }

    /**
     * Both values are required. A blank one stops initialize with a RuntimeException naming the
     * missing field.
     */
    private GSCredentials setCredentials(String identity, String credential) {

        if (StringUtils.isBlank(identity)) {
            throw new RuntimeException("Missing identity field in config");
        }
        if (StringUtils.isBlank(credential)) {
            throw new RuntimeException("Missing credential field in config");
        }
        return new GSCredentials(identity, credential);
    }

    private void fillJets3tProperties(Jets3tProperties s3Properties) {
        Set<Property> configProperties = getProperties();
        for (Property property : configProperties) {
            s3Properties.setProperty(property.getName(), property.getValue());
        }
    }

    /**
     * A blank endpoint is fatal. Otherwise the value is written as given to the gs-endpoint
     * property.
     */
    private void updateEndpointUrl(Jets3tProperties jets3tProperties) {
        if (StringUtils.isBlank(endpoint)) {
            throw new RuntimeException("Missing endpoint field in config");
        }
        log.info("Connecting to GCS endpoint: '{}'", endpoint);
        jets3tProperties.setProperty("gsservice.gs-endpoint", endpoint);
    }

    /**
     * The https-only flag is written whether it is true or false, but the HTTPS port is written
     * only when it is true.
     */
    private void updateHttpOnly(Jets3tProperties jets3tProperties) {
        jets3tProperties.setProperty("gsservice.https-only", Boolean.toString(httpsOnly));
        if(httpsOnly) {
            jets3tProperties.setProperty("gsservice.gs-endpoint-https-port", Integer.toString(httpsPort));
        }
    }

    /**
     * A negative port asks the region table for a default. With port -1 and endpoint
     * "s3.amazonaws.com", the port becomes 443 and is written. For an unknown endpoint the port
     * stays negative and no port property is set. A port of 0 or more is written as given.
     */
    private void updatePortNumber(Jets3tProperties jets3TProperties){
        if(port < 0) {
            Jets3tMapper mapper = Jets3tMapper.findMapperByUrl(endpoint);
            if (mapper != null) {
                port = mapper.getPort();
            }
        }
        if (port >= 0) {
            jets3TProperties.setProperty("gsservice.gs-endpoint-http-port", "" + port);
        }
    }

    /**
     * Skipped while the context is not ready; afterwards the protector decides, given the HA
     * license message.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }
        String errorMessage = "GCS binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * Turns license checks on for getStream and addStream.
     */
    public void contextCreated() {
        contextReady = true;
    }

    /**
     * Turns license checks off again, so later calls pass without a check.
     */
    public void contextDestroyed() {
        contextReady = false;
    }
}
