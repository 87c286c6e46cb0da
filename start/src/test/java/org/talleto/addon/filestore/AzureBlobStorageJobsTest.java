/*
 * Boots the program with a binary store in which an eventual provider sits over an Azure Blob
 * Storage provider, pointed at an Azurite emulator shared by all tests of the class, and checks
 * that uploads become blobs and can be read back by checksum. start() writes the store
 * configuration into the fresh home and creates the program, and binaryService() calls boot() and
 * takes the binary service from its context. Each test calls goBehindTheCheck on both providers
 * before using them and keeps the refusal messages it returns. blobs() reads the container
 * directly with the Azure SDK to see what was actually stored.
 */
package org.talleto.addon.filestore;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.filestore.eventual.EventuallyPersistedBinaryProvider;
import org.talleto.addon.filestore.type.azureblobstorage.AzureBlobStorageBinaryProvider;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.storage.binstore.service.BinaryServiceImpl;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.filestore.FileStoreJobs.*;

/**
 * 046's Azure Blob Storage provider as the start builds it from the home's etc/binarystore.xml, under the eventual
 * provider that hands it each upload as a file, over Azurite on 127.0.0.1. Both providers ask the licence check on
 * reads and writes; with no licence it refuses, and the jobs go on from just behind it (FileStoreJobs.goBehindTheCheck).
 */
class AzureBlobStorageJobsTest {

    /**
     * Must match the containerName written by start(), since blobs() reads this container.
     */
    private static final String CONTAINER = "binaries";

    @TempDir
    static File emulatorDir;
    private static Azurite azurite;

    @TempDir
    File home;
    /**
     * Stays null until start(), which is why stop checks it.
     */
    private RunningProgram program;

    @BeforeAll
    static void startAzurite() throws Exception {
        azurite = new Azurite(emulatorDir);
    }

    @AfterAll
    static void stopAzurite() throws Exception {
        azurite.close();
    }

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void twoFilesStoredInAzureBlobStorageAreReadBackByChecksum() throws Exception {
        start();
        // The first provider is the eventual one and its next is Azure, matching the nesting
        // start() writes.
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) binaryService().getFirstBinaryProvider();
        AzureBlobStorageBinaryProvider azure = (AzureBlobStorageBinaryProvider) eventual.next();
        List<String> eventualRefusals = goBehindTheCheck(eventual);
        List<String> azureRefusals = goBehindTheCheck(azure);
        byte[] first = content("azure-first", 60_000);
        byte[] second = content("azure-second", 700);

        // deploy returns the sha1 of the stored content, and that checksum names the blob.
        String sha1 = deploy(program, "a/first.bin", first);
        String sha2 = deploy(program, "b/second.bin", second);

        // Blob names are filestore/, the first two hex characters of the sha1 as a folder, then
        // the full sha1; a sha1 starting ab9 is stored as filestore/ab/ab9...
        String firstBlob = "filestore/" + sha1.substring(0, 2) + "/" + sha1;
        String secondBlob = "filestore/" + sha2.substring(0, 2) + "/" + sha2;
        waitFor(() -> blobs().keySet().containsAll(List.of(firstBlob, secondBlob)));
        // The eventual provider's local copy of an upload disappears once it has been persisted to
        // Azure.
        waitFor(() -> !eventual.getAddFileProvider().exists(sha1) && !eventual.getAddFileProvider().exists(sha2));
        assertArrayEquals(first, blobs().get(firstBlob));
        assertArrayEquals(second, blobs().get(secondBlob));
        assertArrayEquals(first, readBySha256(program, first), "read by checksum from Azure");
        assertArrayEquals(second, program.get("files-local/b/second.bin").bytes);
        // allMatch also holds on an empty list, which is why the Azure refusals are checked for
        // being non-empty as well.
        assertTrue(eventualRefusals.stream().allMatch("Eventual binary provider is supported only with HA license"::equals));
        assertFalse(azureRefusals.isEmpty());
        assertTrue(azureRefusals.stream().allMatch(
                "Azure Blob Storage binary provider is supported only with HA license"::equals));
    }

    @Test
    void aMissingBlobIsNotPresentInAzureAndNotFoundBelowIt() throws Exception {
        start();
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) binaryService().getFirstBinaryProvider();
        AzureBlobStorageBinaryProvider azure = (AzureBlobStorageBinaryProvider) eventual.next();
        goBehindTheCheck(eventual);
        goBehindTheCheck(azure);
        // Content that was never deployed, so its sha1 names no blob.
        BinaryElementRequest missing = new BinaryElementRequestImpl(sha1(content("never stored", 10)));

        assertFalse(azure.exists(missing).exists());
        assertThrows(BinaryNotFoundException.class, () -> binaryService().getBinary(missing.getSha1()),
                "Azure answers 404, the provider asks the one below it, which has nothing");
    }

    private void start() throws Exception {
        // The first fragment nests azure under eventual; the second sets zero hazelcast wait, a
        // 1000 timeout and a 100 dispatcher interval for eventual, and Azurite's account, key,
        // plain-HTTP endpoint and container for azure.
        binaryStore(home, "<provider id=\"eventual\" type=\"eventual\"><provider id=\"azure\" type=\"azure-blob-storage\"/></provider>",
                "<provider id=\"eventual\"><hazelcastWaitingTime>0</hazelcastWaitingTime><timeout>1000</timeout>"
                        + "<dispatcherInterval>100</dispatcherInterval></provider>"
                        + "<provider id=\"azure\"><accountName>" + azurite.account + "</accountName>"
                        + "<accountKey>" + azurite.key + "</accountKey><httpsOnly>http</httpsOnly>"
                        + "<endpoint>" + azurite.blobEndpoint() + "</endpoint>"
                        + "<containerName>" + CONTAINER + "</containerName></provider>");
        program = new RunningProgram(settings(home), "/");
    }

    private BinaryServiceImpl binaryService() {
        return (BinaryServiceImpl) program.boot().getContext().beanForType(BinaryService.class);
    }

    /**
     * What Azurite holds in the container, by blob name, read with the Azure SDK.
     */
    private static Map<String, byte[]> blobs() {
        try {
            CloudBlobContainer container = CloudStorageAccount.parse(azurite.connectionString())
                    .createCloudBlobClient().getContainerReference(CONTAINER);
            Map<String, byte[]> blobs = new TreeMap<>();
            // Passing true asks for a flat listing, so blobs in every folder under filestore/ come
            // back as blobs rather than directory entries.
            for (ListBlobItem item : container.listBlobs("filestore/", true)) {
                CloudBlockBlob blob = (CloudBlockBlob) item;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                blob.download(content);
                blobs.put(blob.getName(), content.toByteArray());
            }
            return blobs;
        } catch (Exception e) {
            // Wrapped in an unchecked exception so blobs() can be called inside the waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
