package org.talleto.addon.filestore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.filestore.eventual.EventuallyPersistedBinaryProvider;
import org.talleto.addon.filestore.eventual.cluster.EventualClusterBinaryProvider;
import org.talleto.addon.filestore.multiple.ShardingBinaryProviderImpl;
import org.talleto.addon.filestore.multiple.StateAwareFileBinaryProviderImpl;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.storage.binstore.service.BinaryServiceImpl;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.filestore.FileStoreJobs.*;

/**
 * 046's local binary providers as the start builds them from the home's etc/binarystore.xml: files deployed to a
 * local repository of the running program go through the chain, and are read back by the download and by checksum.
 * The sharding and eventual providers ask the licence check (EnterpriseBinaryProviderProtector) on every write; with
 * no licence it refuses. Their jobs are tried from just behind it: the check the start built stays in place and is
 * asked as before, its refusal is kept (and asserted), and the provider goes on (FileStoreJobs.goBehindTheCheck).
 */
class LocalFileStoreJobsTest {

    private static final String THREE_SHARDS = "<provider id=\"sharding\" type=\"sharding\">"
            + "<sub-provider id=\"shard1\" type=\"state-aware\"/>"
            + "<sub-provider id=\"shard2\" type=\"state-aware\"/>"
            + "<sub-provider id=\"shard3\" type=\"state-aware\"/></provider>";
    private static final String THREE_SHARD_DIRS = "<provider id=\"shard1\"><fileStoreDir>shard1</fileStoreDir></provider>"
            + "<provider id=\"shard2\"><fileStoreDir>shard2</fileStoreDir></provider>"
            + "<provider id=\"shard3\"><fileStoreDir>shard3</fileStoreDir></provider>";

    @TempDir
    File home;

    private RunningProgram program;

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void twoFilesStoredThroughTheStateAwareProviderAreReadBackByChecksum() throws Exception {
        start("<provider id=\"local\" type=\"state-aware\"/>", "<provider id=\"local\"><fileStoreDir>local-store</fileStoreDir></provider>");
        assertInstanceOf(StateAwareFileBinaryProviderImpl.class, chainTop());
        byte[] first = content("first", 70_000);
        byte[] second = content("second", 3);

        String sha1 = deploy(program, "a/first.bin", first);
        String sha2 = deploy(program, "b/second.bin", second);

        assertArrayEquals(first, program.get("files-local/a/first.bin").bytes);
        assertArrayEquals(second, readByChecksum(sha2));
        assertArrayEquals(first, Files.readAllBytes(blob("local-store", sha1).toPath()));
        assertTrue(blob("local-store", sha2).isFile());
    }

    @Test
    void shardingKeepsTwoCopiesOverThreeStoresAndRebalancesAStoreThatWasEmptied() throws Exception {
        start(THREE_SHARDS, "<provider id=\"sharding\"><redundancy>2</redundancy></provider>" + THREE_SHARD_DIRS);
        ShardingBinaryProviderImpl sharding = (ShardingBinaryProviderImpl) chainTop();
        List<String> refusals = goBehindTheCheck(sharding);
        byte[] first = content("sharded-first", 100_000);
        byte[] second = content("sharded-second", 5_000);

        String sha1 = deploy(program, "first.bin", first);
        String sha2 = deploy(program, "second.bin", second);

        assertEquals(List.of("Redundant Sharding binary provider is supported only with HA license",
                "Redundant Sharding binary provider is supported only with HA license"), refusals);
        assertEquals(2, shardsHolding(sha1).size());
        assertEquals(2, shardsHolding(sha2).size());
        assertArrayEquals(first, readByChecksum(sha1));
        assertArrayEquals(second, program.get("files-local/second.bin").bytes);

        // a store emptied: the copies it held are gone, the other store of each binary still serves it
        String emptied = shardsHolding(sha1).get(0);
        for (File blob : storedBlobs(emptied)) {
            assertTrue(blob.delete());
        }
        assertEquals(1, shardsHolding(sha1).size());
        assertArrayEquals(first, program.get("files-local/first.bin").bytes);

        binaryService().optimize(true);

        assertEquals(2, shardsHolding(sha1).size(), "the rebalance copies the binary back to two stores");
        assertEquals(2, shardsHolding(sha2).size());
        for (String shard : shardsHolding(sha1)) {
            assertArrayEquals(first, Files.readAllBytes(blob(shard, sha1).toPath()));
        }
    }

    @Test
    void aStoreThatFailsToWriteGoesInactiveAndTheUploadLandsOnTheOthers() throws Exception {
        start(THREE_SHARDS, "<provider id=\"sharding\"><redundancy>2</redundancy></provider>" + THREE_SHARD_DIRS);
        ShardingBinaryProviderImpl sharding = (ShardingBinaryProviderImpl) chainTop();
        goBehindTheCheck(sharding);
        StateAwareFileBinaryProviderImpl shard2 = (StateAwareFileBinaryProviderImpl) sharding.getSubBinaryProviders().get(1);
        // the store's folder gone, a plain file in its place: nothing can be written there
        FileUtils.deleteDirectory(shard2.getBinariesDir());
        assertTrue(shard2.getBinariesDir().createNewFile());
        byte[] first = content("first leg fails", 50_000);
        byte[] second = content("second", 500);

        String sha1 = deploy(program, "first.bin", first);
        String sha2 = deploy(program, "second.bin", second);

        assertFalse(shard2.isReadActive());
        assertFalse(shard2.isWriteActive());
        assertEquals(List.of("shard1"), shardsHolding(sha1), "one leg of two written is enough (lenientLimit 1)");
        assertEquals(List.of("shard1", "shard3"), shardsHolding(sha2), "the inactive store is left out");
        assertArrayEquals(first, program.get("files-local/first.bin").bytes);
        assertArrayEquals(second, readByChecksum(sha2));
    }

    @Test
    void aRedundancyAboveTheWritableStoresIsRefusedAtStart() throws Exception {
        binaryStore(home, THREE_SHARDS, "<provider id=\"sharding\"><redundancy>3</redundancy></provider>"
                + THREE_SHARD_DIRS.replace("<fileStoreDir>shard3</fileStoreDir>",
                "<fileStoreDir>shard3</fileStoreDir><writeEnabled>false</writeEnabled>"));

        Exception refused = assertThrows(Exception.class, () -> new RunningProgram(settings(home), "/"));

        assertEquals("The redundancy field should be greater than 0 and less or equal than the number of active "
                + "write providers: 2", ExceptionUtils.getRootCause(refused).getMessage());
    }

    @Test
    void eventualUploadReturnsAndTheBlobLandsInTheProviderBelow() throws Exception {
        start("<provider id=\"eventual\" type=\"eventual\"><provider id=\"below\" type=\"state-aware\"/></provider>",
                "<provider id=\"eventual\"><hazelcastWaitingTime>0</hazelcastWaitingTime><timeout>2000</timeout>"
                        + "<dispatcherInterval>100</dispatcherInterval></provider>"
                        + "<provider id=\"below\"><fileStoreDir>slow-store</fileStoreDir></provider>");
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) chainTop();
        List<String> refusals = goBehindTheCheck(eventual);
        byte[] first = content("eventual-first", 40_000);
        byte[] second = content("eventual-second", 2_000);

        String sha1 = deploy(program, "first.bin", first);
        String sha2 = deploy(program, "second.bin", second);

        assertFalse(refusals.isEmpty());
        assertTrue(refusals.stream().allMatch("Eventual binary provider is supported only with HA license"::equals));
        waitFor(() -> blob("slow-store", sha1).isFile() && blob("slow-store", sha2).isFile());
        waitFor(() -> !eventual.getAddFileProvider().exists(sha1) && !eventual.getAddFileProvider().exists(sha2));
        assertArrayEquals(first, Files.readAllBytes(blob("slow-store", sha1).toPath()));
        assertArrayEquals(second, program.get("files-local/second.bin").bytes);
        assertArrayEquals(first, readByChecksum(sha1));
    }

    @Test
    void aFileDeletedBeforeItPersistedNeverReachesTheProviderBelow() throws Exception {
        // the persister's first pass waits a minute: the upload stays pending meanwhile
        start("<provider id=\"eventual\" type=\"eventual\"><provider id=\"below\" type=\"state-aware\"/></provider>",
                "<provider id=\"eventual\"><hazelcastWaitingTime>60000</hazelcastWaitingTime><timeout>2000</timeout></provider>"
                        + "<provider id=\"below\"><fileStoreDir>slow-store</fileStoreDir></provider>");
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) chainTop();
        goBehindTheCheck(eventual);
        String kept = deploy(program, "kept.bin", content("kept", 1_000));
        String dropped = deploy(program, "dropped.bin", content("dropped", 1_000));
        assertTrue(eventual.getAddFileProvider().exists(dropped));

        // as the core does when the last path holding the binary goes
        assertTrue(chainTop().delete(new BinaryElementRequestImpl(dropped)));

        assertFalse(eventual.getAddFileProvider().exists(dropped), "the pending upload is cancelled");
        assertFalse(eventual.getDeleteFileProvider().exists(dropped), "and nothing is left to delete below");
        assertTrue(eventual.getAddFileProvider().exists(kept));
        assertFalse(binaryService().exists(dropped));
        assertFalse(blob("slow-store", dropped).exists());
    }

    @Test
    void stoppingTheProgramDoesNotWaitOutTheEventualPersistersTimeout() throws Exception {
        start("<provider id=\"eventual\" type=\"eventual\"><provider id=\"below\" type=\"state-aware\"/></provider>",
                "<provider id=\"eventual\"><hazelcastWaitingTime>0</hazelcastWaitingTime><timeout>60000</timeout>"
                        + "<dispatcherInterval>100</dispatcherInterval></provider>"
                        + "<provider id=\"below\"><fileStoreDir>slow-store</fileStoreDir></provider>");
        long stopping = System.currentTimeMillis();

        program.close();
        program = null;

        assertTrue(System.currentTimeMillis() - stopping < 30_000, "the persister's pool stops with the program");
    }

    @Test
    void eventualClusterQueuesTheUploadAndPushesItDownstream() throws Exception {
        start("<provider id=\"eventual-cluster\" type=\"eventual-cluster\"><provider id=\"below\" type=\"state-aware\"/></provider>",
                "<provider id=\"eventual-cluster\"><dispatcherInterval>100</dispatcherInterval></provider>"
                        + "<provider id=\"below\"><fileStoreDir>shared-store</fileStoreDir></provider>");
        assertInstanceOf(EventualClusterBinaryProvider.class, chainTop());
        byte[] first = content("cluster-first", 10_000);
        byte[] second = content("cluster-second", 20_000);

        String sha1 = deploy(program, "first.bin", first);
        String sha2 = deploy(program, "second.bin", second);

        waitFor(() -> blob("shared-store", sha1).isFile() && blob("shared-store", sha2).isFile());
        waitFor(() -> queued().isEmpty());
        assertArrayEquals(second, Files.readAllBytes(blob("shared-store", sha2).toPath()));
        assertArrayEquals(first, program.get("files-local/first.bin").bytes);
        assertArrayEquals(second, readByChecksum(sha2));
    }

    @Test
    void anEventualClusterWhoseQueueFolderWasGoneForAMomentIsActiveAgain() throws Exception {
        start("<provider id=\"eventual-cluster\" type=\"eventual-cluster\"><provider id=\"below\" type=\"state-aware\"/></provider>",
                "<provider id=\"eventual-cluster\"><checkPeriod>1</checkPeriod></provider>"
                        + "<provider id=\"below\"><fileStoreDir>shared-store</fileStoreDir></provider>");
        File queue = new File(home, "data/eventual/_queue");
        File away = new File(home, "data/eventual/_queue-away");

        assertTrue(queue.renameTo(away));
        Thread.sleep(10);
        assertThrows(BinaryStorageException.class, () -> binaryService().ping());
        assertTrue(away.renameTo(queue));
        Thread.sleep(10);

        assertDoesNotThrow(() -> binaryService().ping(), "the next check finds the queue folder back");
    }

    @Test
    void aBlobLostFromEveryShardIsNotFound() throws Exception {
        start("<provider id=\"sharding\" type=\"sharding\">"
                        + "<sub-provider id=\"shard1\" type=\"state-aware\"/>"
                        + "<sub-provider id=\"shard2\" type=\"state-aware\"/></provider>",
                "<provider id=\"sharding\"><redundancy>2</redundancy></provider>"
                        + "<provider id=\"shard1\"><fileStoreDir>shard1</fileStoreDir></provider>"
                        + "<provider id=\"shard2\"><fileStoreDir>shard2</fileStoreDir></provider>");
        goBehindTheCheck(chainTop());
        String sha1 = deploy(program, "lost.bin", content("lost", 2_000));
        assertEquals(List.of("shard1", "shard2"), shardsHolding(sha1));
        assertTrue(blob("shard1", sha1).delete());
        assertTrue(blob("shard2", sha1).delete());

        assertNotEquals(200, program.get("files-local/lost.bin").status);

        BinaryNotFoundException notFound = assertThrows(BinaryNotFoundException.class,
                () -> binaryService().getBinary(sha1));
        assertEquals("sharding can't locate " + sha1 + " in any of it's sub providers ", notFound.getMessage());
    }

    @Test
    void zonesListedWithSpacesAfterTheCommasAreFoundAndReadFrom() throws Exception {
        start("<provider id=\"sharding\" type=\"sharding\">"
                        + "<sub-provider id=\"shard1\" type=\"state-aware\"/>"
                        + "<sub-provider id=\"shard2\" type=\"state-aware\"/></provider>",
                "<provider id=\"sharding\"><readBehavior>zone</readBehavior><redundancy>2</redundancy>"
                        + "<property name=\"zones\" value=\"a, b\"/></provider>"
                        + "<provider id=\"shard1\"><fileStoreDir>shard1</fileStoreDir><zone>a</zone></provider>"
                        + "<provider id=\"shard2\"><fileStoreDir>shard2</fileStoreDir><zone>b</zone></provider>");
        goBehindTheCheck(chainTop());
        byte[] first = content("zoned-first", 9_000);
        byte[] second = content("zoned-second", 300);

        String sha1 = deploy(program, "first.bin", first);
        String sha2 = deploy(program, "second.bin", second);

        assertEquals(List.of("shard1", "shard2"), shardsHolding(sha1));
        assertArrayEquals(first, program.get("files-local/first.bin").bytes);
        assertArrayEquals(second, readByChecksum(sha2));
    }

    @Test
    void crossNetworkRebalanceRestoresEveryMissingCopy() throws Exception {
        start(THREE_SHARDS, "<provider id=\"sharding\"><readBehavior>crossNetworkStrategy</readBehavior>"
                + "<writeBehavior>crossNetworkStrategy</writeBehavior><redundancy>3</redundancy>"
                + "<property name=\"zones\" value=\"a,b,c\"/></provider>"
                + THREE_SHARD_DIRS.replace("shard1</fileStoreDir>", "shard1</fileStoreDir><zone>a</zone>")
                .replace("shard2</fileStoreDir>", "shard2</fileStoreDir><zone>b</zone>")
                .replace("shard3</fileStoreDir>", "shard3</fileStoreDir><zone>c</zone>"));
        goBehindTheCheck(chainTop());
        byte[] first = content("cross-first", 30_000);
        String sha1 = deploy(program, "first.bin", first);
        assertEquals(List.of("shard1", "shard2", "shard3"), shardsHolding(sha1));
        assertTrue(blob("shard1", sha1).delete());
        assertTrue(blob("shard2", sha1).delete());

        binaryService().optimize(true);

        assertEquals(List.of("shard1", "shard2", "shard3"), shardsHolding(sha1), "both lost copies are written back");
        assertArrayEquals(first, Files.readAllBytes(blob("shard2", sha1).toPath()));
    }

    private void start(String chain, String params) throws Exception {
        binaryStore(home, chain, params);
        program = new RunningProgram(settings(home), "/");
    }

    private BinaryServiceImpl binaryService() {
        return (BinaryServiceImpl) program.boot().getContext().beanForType(BinaryService.class);
    }

    private BinaryProviderBase chainTop() {
        return binaryService().getFirstBinaryProvider();
    }

    private byte[] readByChecksum(String sha1) throws IOException {
        return binaryService().getBinary(sha1).readAllBytes();
    }

    private File blob(String storeDir, String sha1) {
        return new File(new File(new File(home, "data"), storeDir), sha1.substring(0, 2) + "/" + sha1);
    }

    private List<String> shardsHolding(String sha1) {
        return Stream.of("shard1", "shard2", "shard3").filter(shard -> blob(shard, sha1).isFile())
                .collect(Collectors.toList());
    }

    private List<File> storedBlobs(String storeDir) throws IOException {
        try (Stream<java.nio.file.Path> files = Files.walk(new File(new File(home, "data"), storeDir).toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(File::isFile)
                    .filter(file -> file.getName().length() == 40).collect(Collectors.toList());
        }
    }

    private List<String> queued() {
        String[] names = new File(home, "data/eventual/_queue").list();
        return names == null ? List.of() : Arrays.asList(names);
    }

}
