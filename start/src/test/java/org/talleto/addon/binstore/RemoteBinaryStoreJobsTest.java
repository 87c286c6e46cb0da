/*
 * Runs two program instances: a server that serves the binary-store servlet from its own home, and
 * a client whose binary-store chain is a remote provider pointed at the server's root URL. Setup
 * writes a fresh RSA pair as PEM, with the private half in the client home and the public half
 * among the server's trusted keys under the client's serverId. It does this and configures the
 * client store before the client is built. Tests store files through the client's HTTP API and
 * look for the blobs in the server's filestore, laid out by SHA-1. They then cover listing, an
 * untrusted key and a blob deleted on the server.
 */
package org.talleto.addon.binstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.binary.provider.BinaryServicesAddonImpl;
import org.talleto.addon.filestore.FileStoreJobs;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.storage.binstore.service.BinaryService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The remote binary provider (020) as the program runs it: a first instance of the start whose binary store is one
 * remote provider, over the binary-store servlet (021) of a second instance on 127.0.0.1 with its own home. The
 * second trusts the first's access key (the first's public key in its trusted keys), as nodes that share an Access.
 */
class RemoteBinaryStoreJobsTest {

    /**
     * Given as the user of each client call; the client settings give this user a password and the
     * admin flag.
     */
    private static final String ADMIN = "admin";

    /**
     * A separate home for each instance, so where a blob lands shows which instance stored it.
     */
    @TempDir
    File serverHome;
    @TempDir
    File clientHome;

    private RunningProgram server;
    private RunningProgram client;
    /**
     * Kept so that a test can delete it and make the server stop trusting the client.
     */
    private File trustedClientKey;

    @BeforeEach
    void start() throws Exception {
        Properties serverSettings = Boot.loadSettings();
        serverSettings.setProperty("home", serverHome.getPath());
        // The server's id differs from the client's node1; only the client's id names the trusted
        // key file.
        serverSettings.setProperty("serverId", "store1");
        serverSettings.setProperty("binarystore.servlet.path", "/binarystore");
        server = new RunningProgram(serverSettings, "/binarystore/");

        KeyPair clientKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        writePem(new File(clientHome, "access/etc/keys/private.key"), "PRIVATE KEY", clientKeys.getPrivate().getEncoded());
        // The file name matches the client's serverId (node1), so the server can find the key that
        // checks the client's tokens.
        trustedClientKey = new File(serverHome, "access/etc/keys/trusted/node1.key");
        writePem(trustedClientKey, "PUBLIC KEY", clientKeys.getPublic().getEncoded());

        // url("") ends in "/binarystore/"; stripping that leaves the root URL that the remote
        // provider is given.
        String serverRoot = server.url("").replaceFirst("/binarystore/$", "");
        // Rewrites the client's binary-store configuration, the second string carrying the
        // remoteUrl, before the client instance is built below.
        FileStoreJobs.binaryStore(clientHome, "<provider id=\"remote\" type=\"remote\"/>",
                "<provider id=\"remote\" type=\"remote\"><remoteUrl>" + serverRoot + "</remoteUrl></provider>");
        Properties clientSettings = Boot.loadSettings();
        clientSettings.setProperty("home", clientHome.getPath());
        clientSettings.setProperty("serverId", "node1");
        clientSettings.setProperty("user.admin.password", "password");
        clientSettings.setProperty("user.admin.admin", "true");
        // Built last, so the key, the configuration and the server all exist when the client
        // starts.
        client = new RunningProgram(clientSettings, "/");
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.close();
    }

    @Test
    void storesThroughTheRemoteBinaryStore() throws Exception {
        byte[] one = "first file, kept by the binary store of the other instance\n".getBytes(StandardCharsets.UTF_8);
        // A non-text pattern of 70,000 bytes: each byte is i*31 cut to eight bits, so i = 9 gives
        // 279, which wraps to 23.
        byte[] two = new byte[70_000];
        for (int i = 0; i < two.length; i++) {
            two[i] = (byte) (i * 31);
        }
        assertEquals(201, client.send("PUT", "generic-local/a/one.txt", one, ADMIN, "Content-Type: text/plain").status);
        assertEquals(201, client.send("PUT", "generic-local/b/two.bin", two, ADMIN,
                "Content-Type: application/octet-stream").status);

        assertArrayEquals(one, client.get("generic-local/a/one.txt").bytes);
        // Reads both files back through the client's own repository paths.
        assertArrayEquals(two, client.get("generic-local/b/two.bin").bytes);
        // by checksum, from just behind the licence check (the binary services add-on's own bean)
        BinaryServicesAddonImpl binaries = client.boot().getContext().getBean(BinaryServicesAddonImpl.class);
        // Looked up by SHA-256 of the content, while the server's files below are named by SHA-1.
        try (InputStream in = binaries.getBinaryBySha256(DigestUtils.sha256Hex(two))) {
            assertArrayEquals(two, in.readAllBytes());
        }
        // the blobs are in the other instance's store, none in this one's
        assertArrayEquals(one, Files.readAllBytes(serverBlob(one).toPath()));
        assertArrayEquals(two, Files.readAllBytes(serverBlob(two).toPath()));
        // The client's own filestore has nothing at the path the blob would take.
        assertFalse(new File(clientHome, "data/filestore/" + blobPath(one)).exists());
    }

    @Test
    void theFileListOfTheOtherInstanceIsListedThroughTheRemoteBinaryStore() throws Exception {
        byte[] one = "listed one\n".getBytes(StandardCharsets.UTF_8);
        byte[] two = "listed two\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(201, client.send("PUT", "generic-local/a/one.txt", one, ADMIN, "Content-Type: text/plain").status);
        assertEquals(201, client.send("PUT", "generic-local/b/two.txt", two, ADMIN, "Content-Type: text/plain").status);

        // as the binary-store servlet lists the files of this instance's chain, whose top is the remote provider
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        // With the remote provider at the top of the chain, this writes the same serialized
        // BinaryElement stream that the servlet sends, which is read until EOF.
        client.boot().getContext().getBean(BinaryService.class).getBinaryProviderManager()
                .writeFileListToStream(null, Map.of(), listing);
        Set<String> listed = new HashSet<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(listing.toByteArray()))) {
            while (true) {
                listed.add(((BinaryElement) in.readObject()).getSha1());
            }
        } catch (EOFException end) {
            // Exact equality holds because the server home is fresh for each test and holds only
            // these two blobs.
            assertEquals(Set.of(DigestUtils.sha1Hex(one), DigestUtils.sha1Hex(two)), listed);
        }
    }

    @Test
    void aServerThatNoLongerTrustsItsKeyRefusesToStore() throws Exception {
        // once the server no longer trusts the first instance's key, the remote provider cannot store there
        Files.delete(trustedClientKey.toPath());
        byte[] three = "refused\n".getBytes(StandardCharsets.UTF_8);
        Answer refused = client.send("PUT", "generic-local/c/three.txt", three, ADMIN, "Content-Type: text/plain");
        assertEquals(500, refused.status, refused.text);
        // The client answers 500, and nothing reaches the server's filestore.
        assertFalse(serverBlob(three).exists());
        // The failed PUT leaves no file at the path, so a later GET answers 404.
        assertEquals(404, client.get("generic-local/c/three.txt").status);
    }

    @Test
    void aBlobMissingFromTheRemoteStoreIsNotFound() throws Exception {
        byte[] one = "soon gone\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(201, client.send("PUT", "generic-local/gone.txt", one, ADMIN, "Content-Type: text/plain").status);
        // The blob is deleted on the server only; the client still holds the file's entry.
        Files.delete(serverBlob(one).toPath());

        String sha1 = DigestUtils.sha1Hex(one);
        // The existence check asks through the chain, so it sees the server's deletion.
        assertFalse(client.boot().getContext().getBean(BinaryService.class).exists(sha1));
        Answer missing = client.get("generic-local/gone.txt");
        assertEquals(404, missing.status);
        // The message carries the checksum and the remote store's "Not Found" reason.
        assertTrue(missing.text.contains("Binary with checksum " + sha1 + " not found: Not Found"), missing.text);
    }

    private File serverBlob(byte[] content) {
        // The server's filestore location of a blob, under the server's home.
        return new File(serverHome, "data/filestore/" + blobPath(content));
    }

    private static String blobPath(byte[] content) {
        // The two-level layout puts "ab12…" at "ab/ab12…": the first two hex characters name the
        // folder.
        String sha1 = DigestUtils.sha1Hex(content);
        return sha1.substring(0, 2) + "/" + sha1;
    }

    private static void writePem(File file, String type, byte[] der) throws Exception {
        // The homes start empty, so the key folders are made here before writing.
        file.getParentFile().mkdirs();
        // PEM form: the DER bytes in MIME base64, wrapped at 64 characters with \n, between BEGIN
        // and END lines that name the type.
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n");
    }
}
