package org.talleto.storage.binstore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.junit.jupiter.api.AfterEach;
import org.talleto.addon.filestore.FileStoreJobs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;

/**
 * The core's binary store as the start builds it: the chain from the home's binarystore.xml (else one file provider
 * under data/filestore) keeps the content of the files deployed to a repository, by checksum; downloads read it
 * through the chain.
 */
class BinaryStoreTest {

    @TempDir
    File home;

    private RunningProgram program;

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    private void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
    }

    private BinaryService binaryService() {
        return program.boot().getContext().beanForType(BinaryService.class);
    }

    @Test
    void theChainOfTheSettingsKeepsTheFilesByChecksumAndDownloadsReadThemThroughIt() throws Exception {
        FileStoreJobs.binaryStore(home, "<provider id=\"plain\" type=\"file-system\"/>",
                "<provider id=\"plain\" type=\"file-system\"><fileStoreDir>blobs</fileStoreDir></provider>");
        start();
        byte[] first = "first file\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = "the second file\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(201, program.send("PUT", "generic-local/a/first.txt", first, "deployer",
                "Content-Type: application/octet-stream").status);
        assertEquals(201, program.send("PUT", "generic-local/b/second.txt", second, "deployer",
                "Content-Type: application/octet-stream").status);

        for (byte[] content : new byte[][]{first, second}) {
            String sha1 = DigestUtils.sha1Hex(content);
            // the plain file provider of the configuration: blobs/<2 chars>/<sha1> under the data folder
            assertArrayEquals(content, Files.readAllBytes(
                    new File(home, "data/blobs/" + sha1.substring(0, 2) + "/" + sha1).toPath()));
            try (InputStream in = binaryService().getBinary(sha1)) {
                assertArrayEquals(content, in.readAllBytes());
            }
        }
        assertFalse(new File(home, "data/filestore").exists());

        // the local copies are only a cache: without them the downloads read the chain
        FileUtils.deleteDirectory(new File(home, "data/repositories/generic-local"));
        assertArrayEquals(second, program.get("generic-local/b/second.txt").bytes);
        assertArrayEquals(first, program.get("generic-local/a/first.txt").bytes);
        assertFalse(new File(home, "data/repositories/generic-local/a/first.txt").exists());
        // who needs a local file of the path gets the cache filled from the chain
        File cached = program.boot().getContext().beanForType(InternalRepositoryService.class)
                .localRepositoryByKey("generic-local").getFile("a/first.txt");
        assertArrayEquals(first, Files.readAllBytes(cached.toPath()));

        // a missing blob: the chain's answer
        String unknown = DigestUtils.sha1Hex("never stored");
        BinaryNotFoundException notFound = assertThrows(BinaryNotFoundException.class,
                () -> binaryService().getBinary(unknown));
        assertTrue(notFound.getMessage().contains(unknown), notFound.getMessage());
        assertFalse(binaryService().exists(unknown));
        // a stored file whose blob went missing from the chain: not found, with the chain's message
        String secondSha1 = DigestUtils.sha1Hex(second);
        Files.delete(new File(home, "data/blobs/" + secondSha1.substring(0, 2) + "/" + secondSha1).toPath());
        FileUtils.deleteDirectory(new File(home, "data/repositories/generic-local"));
        RunningProgram.Answer missing = program.get("generic-local/b/second.txt");
        assertEquals(404, missing.status);
        assertTrue(missing.text.contains(secondSha1), missing.text);
    }

    @Test
    void aBlobLeavesTheStoreWithTheLastPathThatHoldsIt() throws Exception {
        start();
        byte[] content = "shared content\n".getBytes(StandardCharsets.UTF_8);
        String sha1 = DigestUtils.sha1Hex(content);
        // no binarystore.xml: one file provider under data/filestore
        File blob = new File(home, "data/filestore/" + sha1.substring(0, 2) + "/" + sha1);
        assertEquals(201, program.send("PUT", "generic-local/one.txt", content, "deployer",
                "Content-Type: application/octet-stream").status);
        InternalRepositoryService repositories = program.boot().getContext().beanForType(InternalRepositoryService.class);
        assertFalse(repositories.copy(RepoPathFactory.create("generic-local", "one.txt"),
                RepoPathFactory.create("generic-local", "copy/two.txt")).isError());
        assertTrue(blob.isFile());

        repositories.delete(Set.of(RepoPathFactory.create("generic-local", "one.txt")));
        assertTrue(blob.isFile());
        assertArrayEquals(content, program.get("generic-local/copy/two.txt").bytes);
        repositories.delete(Set.of(RepoPathFactory.create("generic-local", "copy")));
        assertFalse(blob.exists());
        assertEquals(404, program.get("generic-local/copy/two.txt").status);

        // a file deleted from a local repository goes to the trash, which still holds its blob
        assertEquals(201, program.send("PUT", "generic-local/three.txt", content, "deployer",
                "Content-Type: application/octet-stream").status);
        assertEquals(204, program.call("DELETE", "generic-local/three.txt", null, "deployer").status);
        assertTrue(blob.isFile());
        assertArrayEquals(content, Files.readAllBytes(new File(home, "data/trash/generic-local/three.txt").toPath()));
    }
}
