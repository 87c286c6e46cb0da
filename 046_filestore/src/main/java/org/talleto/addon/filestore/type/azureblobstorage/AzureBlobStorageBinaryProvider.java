/*
 * Stores and reads content-addressed binaries as block blobs in one Azure storage container, under
 * a configured path prefix plus the relative path derived from each binary's SHA-1. initialize
 * must run first: it builds the connection string, the shared blob client and the cached container
 * reference that every later call uses. Uploads pick a single-request path or a block-by-block
 * path by stream length. Reads and existence checks fall back to the next provider in the chain
 * when the blob is absent. Once the context-created callback has fired, reads and uploads first
 * pass a license check.
 */
package org.talleto.addon.filestore.type.azureblobstorage;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.core.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.filestore.type.CommonCloudProviderMethods;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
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

/**
 * An Azure blob storage binary provider implementation
 */
@BinaryProviderClassInfo(nativeName = "azure-blob-storage")
public class AzureBlobStorageBinaryProvider extends CloudBinaryProvider implements ContextListener {

    private static final Logger log = LoggerFactory.getLogger(AzureBlobStorageBinaryProvider.class);

    private String containerName;
    /**
     * Key prefix joined with "/" to every SHA-1 relative path; a null value is concatenated as the
     * literal text "null".
     */
    private String path;
    private CloudBlobClient serviceClient;
    private CloudBlobContainer container;
    /**
     * Length threshold in bytes: streams shorter than this are uploaded in one request, and
     * streams of this length or more are uploaded as blocks.
     */
    private long multiPartLimit;
    /**
     * Size in bytes of each uploaded block except possibly the last; it is also the divisor in the
     * progress calculation.
     */
    private int multipartElementSize;
    /**
     * Stays false until contextCreated runs, and while false permittedByLicense skips the license
     * assertion.
     */
    private boolean contextReady = false;


    /**
     * Created in initialize from the endpoint parameter and used only by permittedByLicense.
     */
    private BinaryProviderProtector binaryProviderProtector;

    /**
     * Reads all parameters, then builds the client before the container lookup, because
     * getContainer dereferences serviceClient. A missing containerName, accountKey, accountName or
     * httpsOnly fails startup with a RuntimeException. A container that cannot be fetched or
     * created leaves container null instead.
     */
    @Override
    public void initialize() {
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(), getParam("endpoint"));
        containerName = getParam("containerName");
        if (containerName == null) {
            throw new RuntimeException("Couldn't find container name, please set container name in storage.properties");
        }
        String accountName = getParam("accountName");
        String accountKey = getParam("accountKey");
        String httpsOnly = getParam("httpsOnly");
        String endpoint = getParam("endpoint");
        path = getParam("path");
        multiPartLimit = getLongParam("multiPartLimit");
        boolean testConnection = getBooleanParam("testConnection");
        multipartElementSize = getIntParam("multipartElementSize");

        // The httpsOnly value is inserted verbatim as the protocol, so it must be a protocol name
        // such as "https", not a true/false flag.
        String storageConnectionString = createStorageConnectionString(httpsOnly, accountName, accountKey, endpoint);

        serviceClient = setConnection(storageConnectionString);
        container = getContainer(containerName);

        // The optional probe runs only after serviceClient and container are assigned, since the
        // shared test routine operates on this provider.
        if(testConnection){
            testAzureBlobStorageConnection();
        }

        // Registration makes the callback service call contextCreated later, which turns on the
        // license check.
        getCallbackService().registerContextListener(this);
    }

    /**
     * Validates the key, then the name, then the protocol, in that order, so with several missing
     * values only the first is reported. Any blank endpoint is omitted, which leaves the default
     * blob endpoint in effect.
     */
    private String createStorageConnectionString(String httpValue, String accountName, String accountKey, String endpoint) {

        if (accountKey == null) {
            throw new RuntimeException("Couldn't find accountKey, please set accountKey in storage.properties");
        }
        if (accountName == null) {
            throw new RuntimeException("Couldn't find accountName, please set accountName in storage.properties");
        }
        if (httpValue == null) {
            throw new RuntimeException("Couldn't find httpValue, please set httpValue in storage.properties");
        }
        // For protocol "https" and account "acct" this yields
        // "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=<key>;" and, with an
        // endpoint, an extra "BlobEndpoint=<endpoint>;" segment.
        String connectionString =
                "DefaultEndpointsProtocol=" + httpValue + ";AccountName=" + accountName
                        + ";AccountKey=" + accountKey + ";";
        if (StringUtils.isNotBlank(endpoint)) {
            connectionString = connectionString + "BlobEndpoint=" + endpoint + ";";
        }
        return connectionString;
    }


    /**
     * Parsing failures caused by a bad key or malformed URI become a RuntimeException, which
     * aborts initialize.
     */
    private CloudBlobClient setConnection(String storageConnectionString) {
        CloudBlobClient serviceClient;
        try {
            // Retrieve storage account from connection-string.
            CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);

            // Create the blob client.
            serviceClient = account.createCloudBlobClient();
            return serviceClient;
        } catch (InvalidKeyException | URISyntaxException e) {
            String message = "Couldn't connect to account on azure blob storage with storage connection string";
            // The connection string holds the account key, so it is not logged
            log.error(message + ".");
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Resolves the container by name and creates it on the service when absent. On a storage or
     * URI error it logs and returns null instead of throwing.
     */
    private CloudBlobContainer getContainer(String containerName) {
        CloudBlobContainer container = null;
        try {
            // Retrieve reference to a previously created container.
            container = serviceClient.getContainerReference(containerName);
            container.createIfNotExists();
        } catch (StorageException | URISyntaxException e) {
            String message = "Couldn't get or create this container";
            log.error(message + " {}", containerName);
        }
        return container;
    }

    /**
     * Reflects the endpoint the parsed account resolved, whether the default or the configured
     * BlobEndpoint.
     */
    @Override
    public String getEndpoint() {
        return this.serviceClient.getEndpoint().toString();
    }

    /**
     * Returns an indication whether the provided binary element exists in the azure blob storage
     */
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        log.debug("Starting to Check if the item '{}' in container '{}' exist in azure blob storage", binaryElement, containerName);
        // The key layout is prefix + "/" + relative SHA-1 path, and it must match
        // setUpBlobToUpload and delete, or stored blobs become unreachable.
        String path = FilePersistenceHelper.getRelativePath(binaryElement.getSha1());
        String fullPath = this.path + "/" + path;
        boolean isBlobExist;
        try {
            // Builds a fresh container reference by name rather than using the cached container
            // field.
            isBlobExist =  serviceClient.getContainerReference(containerName).getBlockBlobReference(fullPath).exists();
        } catch (StorageException | URISyntaxException e) {
            String message = String.format("Failed to check if blob '%s' exist in azure blob storage", binaryElement);
            log.error(message);
            throw new RuntimeException(message, e);
        }
        // The state is recorded in the request's shared response before any delegation, so the
        // chained provider adds its own entry to the same map.
        addResponse(isBlobExist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, binaryElement);
        if (!isBlobExist) {
            next().exists(binaryElement);
        }
        log.debug("Finished to check if the item '{}' in container '{}' exist in in azure blob storage", binaryElement, containerName);
        return binaryElement.response();
    }

    /**
     * Returns an input stream from azure blob storage for the provided binary element
     */
    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        // A no-op until the context is ready; after that, an unlicensed call throws before any
        // download.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' from container '{}' from azure blob storage", sha1, containerName);
        String path = FilePersistenceHelper.getRelativePath(sha1);
        String fullPath = this.path + "/" + path;
        try {
            // A StorageException here, typically for a missing blob, hands the request to the next
            // provider. Any other failure is logged and rethrown without falling back.
            CloudBlockBlob blob = container.getBlockBlobReference(fullPath);
            return blob.openInputStream();
        }  catch (StorageException e) {
            return next().getStream(request);
        } catch (Exception e1) {
            log.error("Failed to download blob  '{}'  from azure blob storage", sha1, e1);
            throw new RuntimeException("Failed to get Stream from azure blob storage", e1);
        }
    }

    /**
     * Uploads the provided stream to azure blob storage and returns the stored binary element
     */
    @Override
    public BinaryElement addStream(BinaryStream inputStream) throws IOException {
        // Only PreProcessChecksumBinaryStream is accepted, because the upload reads from its
        // backing file and uses its precomputed SHA-1, SHA-2 and MD5. Any other stream type
        // throws.
        permittedByLicense();
        if (inputStream instanceof PreProcessChecksumBinaryStream) {
            File file = ((PreProcessChecksumBinaryStream) inputStream).getFile();
            String sha1 = inputStream.getSha1();
            String sha2 = inputStream.getSha2();
            // With a 100 MB limit, a 99 MB stream goes to addSmallStream and a 100 MB stream goes
            // to addBigStream.
            if (inputStream.getLength() < multiPartLimit) {
                return addSmallStream(file, sha1, sha2, inputStream.getMd5(), inputStream.getLength());
            } else {
                return addBigStream(file, sha1, sha2, inputStream.getMd5(), inputStream.getLength());
            }
        } else {
            String message = "Expecting stream to be instance of PreProcessChecksumBinaryStream";
            log.error(message);
            throw new RuntimeException(message);
        }
    }

    /**
     * Uploads the whole file in one request and then checks the stored MD5. A storage failure
     * surfaces as a RuntimeException; any other failure, including an integrity mismatch, is
     * wrapped as an IOException.
     */
    private BinaryElement addSmallStream(File file, String sha1, String sha2, String  md5, long length)
        throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to azure blob storage", sha1, containerName);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            CloudBlockBlob blob = setUpBlobToUpload(sha1);
            BlobRequestOptions requestOptions = new BlobRequestOptions();
            // Transactional MD5 makes the service check the payload in transit, and storing the
            // content MD5 on the blob is what verifyDataIntegrity reads back.
            requestOptions.setUseTransactionalContentMD5(true);
            requestOptions.setStoreBlobContentMD5(true);
            // The length comes from the file on disk, not from the stream's reported length.
            blob.upload(inputStream, file.length(), null, requestOptions, null);
            verifyDataIntegrity(sha1, md5, blob);
        }
        catch (StorageException e) {
            String message = "Failed to upload blob to Azure Blob Storage";
            log.error(message);
            throw new RuntimeException(message, e);
        }
        catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to azure blob storage", sha1);
            log.error(message);
            throw new IOException(message, e);
        }
        // The element is built from the caller's checksums and length only after the upload and
        // verification succeed.
        return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
    }

    /**
     * The service reports MD5 as Base64 while the caller's md5 is hex, so both are decoded to raw
     * bytes before comparison. On a mismatch the just-uploaded blob is deleted before the
     * exception is raised.
     */
    private void verifyDataIntegrity(String sha1, String md5, CloudBlockBlob blob) throws DecoderException {
        byte[] azureMD5 = Base64.decode(blob.getProperties().getContentMD5());
        byte[] originalMD5 = getInput(md5);
        if (!Arrays.equals(azureMD5, originalMD5)) {
            // A RuntimeException thrown by delete takes the place of the corruption message.
            delete(new BinaryElementRequestImpl(sha1));
            throw new RuntimeException("Corrupted data was uploaded to blob storage deleting corrupted data.");
        }
    }

    /**
     * Splits the file into blocks, uploads each under its own ID, and commits the ordered ID list,
     * which makes the blob visible as one object.
     */
    private BinaryElement addBigStream(File file, String sha1, String sha2, String md5, long length)
            throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to azure blob storage by multi part support", sha1, containerName);
        try (FileInputStream fs = new FileInputStream(file)) {
            CloudBlockBlob blob = setUpBlobToUpload(sha1);
            BlobRequestOptions requestOptions = new BlobRequestOptions();
            requestOptions.setUseTransactionalContentMD5(true);
            requestOptions.setStoreBlobContentMD5(true);
            requestOptions.setDisableContentMD5Validation(false);
            // This replaces the defaults on the shared client, so later calls through
            // serviceClient, such as exists, use these options too.
            serviceClient.setDefaultRequestOptions(requestOptions);
            long fileSize = file.length();

            // The stream is read sequentially, so block order must follow file order for the
            // committed list to reproduce the file.
            List<BlockEntry> blockList = listFileBlocksTobeUploaded(blob, fs, fileSize, requestOptions);

            // Only blocks named in this list become part of the blob; blocks that were uploaded
            // but not committed are not included.
            blob.commitBlockList(blockList, null, requestOptions, null);
        }
        catch (StorageException e) {
            String message = "Failed to upload blob to Azure Blob Storage";
            log.error(message);
            throw new RuntimeException(message, e);
        }
        catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to Azure blob storage", sha1);
            log.error(message);
            throw new IOException(message, e);
        }
        return getCallbackService().createBinaryElement(sha1, sha2, md5, length);
    }

    /**
     * Resolves the upload target with the same prefix-plus-SHA-1 layout that reads and deletes
     * use.
     */
    private CloudBlockBlob setUpBlobToUpload(String sha1) throws URISyntaxException, StorageException {
        String path = FilePersistenceHelper.getRelativePath(sha1);
        String blobPath = this.path + "/" + path;
        return container.getBlockBlobReference(blobPath);
    }

    /**
     * Expects an even-length hex string; invalid hex throws DecoderException, which the upload
     * methods wrap as an IOException.
     */
    private byte[] getInput(String md5) throws DecoderException {
        return Hex.
                decodeHex(md5.toCharArray());
    }

    /**
     * A 10 MB file with 4 MB elements reads 4, 4 and then 2 MB, producing three blocks. A
     * zero-length file produces an empty list.
     */
    private List<BlockEntry> listFileBlocksTobeUploaded(CloudBlockBlob blob, FileInputStream fs, long fileSize, BlobRequestOptions requestOptions) {
        List<BlockEntry> blockList = new ArrayList<>();
        // Each block's ID is added to the list before its upload, so a failed upload throws out of
        // the loop and nothing is committed.
        for (long bytesLeft = fileSize; bytesLeft > 0; ) {
            int bytesToRead = resolveAmountOfBitsToRead(bytesLeft);
            traceOutProgress(fileSize, blockList.size() + 1);
            String blockId = addBlockToList(blockList);
            doBlockUpload(blob, fs, requestOptions, bytesToRead, blockId);
            bytesLeft -= bytesToRead;
        }
        return blockList;
    }

    /**
     * Reads exactly bytesToRead bytes from the current stream position; storage and I/O failures
     * both become a RuntimeException.
     */
    private void doBlockUpload(CloudBlockBlob blob, FileInputStream fs, BlobRequestOptions requestOptions, long bytesToRead,
                               String blockId) {
        try {
            blob.uploadBlock(blockId, fs, bytesToRead, null, requestOptions, null);
        } catch (StorageException | IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException("Failure occurred during blob upload", e);
        }
    }

    /**
     * Returns a full element while enough bytes remain and the remainder otherwise. The int cast
     * is safe there because the remainder is smaller than an int element size.
     */
    private int resolveAmountOfBitsToRead(long bytesLeft) {
        return bytesLeft >= multipartElementSize ? multipartElementSize : (int) bytesLeft;
    }

    private void traceOutProgress(long fileSize, int blockNumber) {
        // The count is fileSize divided by the element size, then raised by one when a remainder
        // is left; 10 MB with 4 MB elements gives 2, raised to 3, so block 2 logs 67%. A count of
        // zero yields Infinity from the float division rather than an exception.
        int totalNubmerOfBlocks = (int)(fileSize / multipartElementSize);
        totalNubmerOfBlocks = fileSize % multipartElementSize == 0 ? totalNubmerOfBlocks : totalNubmerOfBlocks + 1;
        float pctDone = ((float) blockNumber / (float) totalNubmerOfBlocks) * 100;
        log.debug("blockId: {}. {} done.", blockNumber, String.format("%.0f%%", pctDone));
    }

    /**
     * IDs are "BlockId" plus a seven-digit, 1-based counter, then Base64-encoded, so block 1 comes
     * from "BlockId0000001". Zero padding keeps every ID in a blob the same length, which the
     * block-blob API requires.
     */
    private String addBlockToList(List<BlockEntry> blockList) {
        String blockId = Base64.encode(String.format("BlockId%07d", blockList.size() + 1).
                getBytes(StandardCharsets.UTF_8));

        BlockEntry block = new BlockEntry(blockId);
        blockList.add(block);
        return blockId;
    }

    /**
     * Reports no capacity limit, so callers see this store as never full.
     */
    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in AzureBlobStorageProvider binary provider, returning " +
                "infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    /**
     * Returns true whether or not the blob existed, because deleteIfExists does not fail on a
     * missing blob; any error is logged and rethrown.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        try {
            String fullPath = path + "/" + FilePersistenceHelper.getRelativePath(sha1);
            log.debug("Starting to Delete from container {}: '{}'", containerName, fullPath);
            CloudBlockBlob blob = container.getBlockBlobReference(fullPath);
            blob.deleteIfExists();
            log.debug("Finished to Delete from container {}: '{}'", containerName, fullPath);
            return true;
        } catch (Exception e) {
            String message = String.format("Failed to delete blob '%s' from azure blob storage", sha1);
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Creates the named container when absent but leaves the cached container field unchanged.
     */
    public void createContainer(String bucketName) {
        getContainer(bucketName);
    }

    /*
     * Checks whether the given container exists; if the check itself fails,
     * the container is assumed to exist.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            // A false result means the service reports the container is absent; a true result can
            // also come from a failed check.
            return 	serviceClient.getContainerReference(bucketName).exists();
        } catch (Exception e) {
            String msg = "Failed to check if container exist, container" + bucketName + ". " + e.getMessage();
            log.debug(msg, e);
            log.warn(msg);
            return true;
        }
    }


    /**
     * Runs the shared connectivity test against the configured container; it is invoked from
     * initialize only when testConnection is set.
     */
    private void testAzureBlobStorageConnection() {
        CommonCloudProviderMethods.test(this, containerName);
    }

    /**
     * Before contextCreated this always passes. Afterwards the protector throws with the message
     * below when the license does not permit this provider.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            return; // waiting until context is ready to start and license is set.
        }
         String errorMessage = "Azure Blob Storage binary provider is supported only with HA license";
         binaryProviderProtector.assertPermitted(errorMessage);
    }

    /**
     * Invoked through the listener registered in initialize; contextDestroyed turns the license
     * check off again.
     */
    @Override
    public void contextCreated() {
        contextReady = true;
    }

    @Override
    public void contextDestroyed() {
        contextReady = false;
    }
}
