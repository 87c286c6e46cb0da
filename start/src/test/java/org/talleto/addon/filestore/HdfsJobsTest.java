package org.talleto.addon.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.filestore.hdfs.HdfsBinaryProvider;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.storage.binstore.service.BinaryServiceImpl;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.filestore.FileStoreJobs.*;

/**
 * 046's HDFS provider as the start builds it from the home's etc/binarystore.xml, over WebHDFS of Hadoop's
 * MiniDFSCluster on 127.0.0.1. It asks the licence check on every read and write; with no licence it refuses, and the
 * jobs go on from just behind it (FileStoreJobs.goBehindTheCheck).
 */
class HdfsJobsTest {

    private static final String DATA_DIR = "/talleto/filestore";

    @TempDir
    static File clusterDir;
    private static HdfsCluster hdfs;

    @TempDir
    File home;
    private RunningProgram program;

    @BeforeAll
    static void startHdfs() throws Exception {
        hdfs = new HdfsCluster(clusterDir, DATA_DIR);
    }

    @AfterAll
    static void stopHdfs() throws Exception {
        hdfs.close();
    }

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void twoFilesStoredOnHdfsAreReadBackByChecksum() throws Exception {
        HdfsBinaryProvider provider = start();
        List<String> refusals = goBehindTheCheck(provider);
        byte[] first = content("hdfs-first", 80_000);
        byte[] second = content("hdfs-second", 50);

        String sha1 = deploy(program, "a/first.bin", first);
        String sha2 = deploy(program, "b/second.bin", second);

        assertArrayEquals(first, webHdfs(DATA_DIR + "/" + sha1.substring(0, 2) + "/" + sha1), "on HDFS");
        assertArrayEquals(second, webHdfs(DATA_DIR + "/" + sha2.substring(0, 2) + "/" + sha2));
        assertArrayEquals(first, readBySha256(program, first), "read by checksum from HDFS");
        assertArrayEquals(second, program.get("files-local/b/second.bin").bytes);
        assertFalse(refusals.isEmpty());
        assertTrue(refusals.stream().allMatch("HDFS binary provider is supported only with HA license"::equals));

        assertTrue(provider.delete(new BinaryElementRequestImpl(sha1)));

        assertTrue(webHdfs(DATA_DIR + "/" + sha1.substring(0, 2) + "/" + sha1) == null, "deleted from HDFS");
    }

    @Test
    void aMissingBlobIsNotPresentOnHdfsAndNotFoundBelowIt() throws Exception {
        HdfsBinaryProvider provider = start();
        goBehindTheCheck(provider);
        BinaryElementRequest missing = new BinaryElementRequestImpl(sha1(content("never stored", 10)));

        assertFalse(provider.exists(missing).exists());
        assertThrows(BinaryNotFoundException.class, () -> binaryService().getBinary(missing.getSha1()),
                "HDFS answers 404, the provider asks the one below it, which has nothing");
    }

    private HdfsBinaryProvider start() throws Exception {
        binaryStore(home, "<provider id=\"hdfs\" type=\"hdfs\"/>",
                "<provider id=\"hdfs\"><nameNode>" + hdfs.url() + "</nameNode><dataDir>" + DATA_DIR + "</dataDir>"
                        + "<principal>talleto</principal></provider>");
        program = new RunningProgram(settings(home), "/");
        return (HdfsBinaryProvider) binaryService().getFirstBinaryProvider();
    }

    private BinaryServiceImpl binaryService() {
        return (BinaryServiceImpl) program.boot().getContext().beanForType(BinaryService.class);
    }

    /**
     * A file's content read over WebHDFS (OPEN, redirected to the data node), or null when HDFS has no such file.
     */
    private static byte[] webHdfs(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(hdfs.url() + "/webhdfs/v1" + path
                + "?op=OPEN&user.name=talleto").openConnection();
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
