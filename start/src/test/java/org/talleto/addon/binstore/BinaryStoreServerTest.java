/*
 * Starts one program instance that serves the binary-store servlet, and drives it over HTTP the
 * way another instance's remote provider would, signing bearer tokens with a separate
 * AccessClient. Setup mints one token before it copies the client's public key into the server
 * home's trusted directory, so tokens from that client verify there. The first test stores two
 * blobs, reads them back by SHA-1 and lists them. The second checks the status codes for a missing
 * token, an untrusted signer, a missing scope, an unknown checksum and a malformed one.
 */
package org.talleto.addon.binstore;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientImpl;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The binary-store server: an instance of the start whose settings serve the binary-store servlet at /binarystore,
 * over its own chain, called as another instance's remote binary provider calls it, with bearer tokens signed by
 * that other instance's key, which the server trusts (its public key in the server's access/etc/keys/trusted/).
 */
class BinaryStoreServerTest {

    /**
     * The same header both picks the blob on GET and HEAD and reports the checksum of what a PUT
     * received.
     */
    private static final String SHA1 = "X-Checksum-Sha1";
    // the binary store's service id, as its challenge names it
    private static final String SERVICE = "jf-binary-store@node1";
    /**
     * An extra request header line, given to send in "Name: value" form, so that PUT bodies go as
     * raw bytes.
     */
    private static final String OCTETS = "Content-Type: application/octet-stream";

    /**
     * JUnit gives each test a fresh directory, so stored blobs and trusted keys never carry over
     * from one test to the next.
     */
    @TempDir
    File home;
    /**
     * Kept apart from the server home, so the server sees only the public key that start() copies
     * into it.
     */
    @TempDir
    File clientKeys;

    private RunningProgram server;
    /**
     * Mints tokens only; every HTTP call goes through server.
     */
    private AccessClient client;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        // Redirects the state of the instance into the temporary directory, over the loaded
        // defaults.
        settings.setProperty("home", home.getPath());
        settings.setProperty("binarystore.servlet.path", "/binarystore");
        // The second argument is the base that relative paths such as "ping" and "provider" are
        // resolved against.
        server = new RunningProgram(settings, "/binarystore/");
        client = new AccessClientImpl(new ServiceId("talleto", "client"), clientKeys);
        // This token is minted and thrown away before the copy below, which needs public.key to be
        // present in clientKeys.
        bearer("r");
        File trusted = new File(home, "access/etc/keys/trusted");
        trusted.mkdirs();
        // Trust comes from the file's presence in this directory, so without the copy every signed
        // token would be refused.
        Files.copy(new File(clientKeys, "public.key").toPath(), new File(trusted, "client.key").toPath());
    }

    @AfterEach
    void stop() throws Exception {
        // Stops the instance built in start(), so that each test begins with a new one.
        server.close();
    }

    @Test
    void storesBlobsAndGivesThemBackByChecksum() throws Exception {
        // Needs no token, so it shows that the servlet is mapped before any authenticated call is
        // made.
        assertEquals("PONG!", server.get("ping").text);
        byte[] first = "first blob\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second blob, a little longer\n".getBytes(StandardCharsets.UTF_8);
        // A single token with all four scopes serves both PUTs.
        String writer = bearer("r", "w", "d", "m");
        for (byte[] blob : List.of(first, second)) {
            Answer put = server.send("PUT", "provider", blob, writer, OCTETS);
            assertEquals(201, put.status, put.text);
            // The server echoes the SHA-1 and the byte count of the body it received; "first
            // blob\n" is 11 bytes, so the length header reads "11".
            assertEquals(DigestUtils.sha1Hex(blob), put.header(SHA1));
            assertEquals(String.valueOf(blob.length), put.header("X-Actual-Length"));
            assertTrue(put.text.contains(DigestUtils.sha1Hex(blob)), put.text);
        }
        String reader = bearer("r");
        for (byte[] blob : List.of(first, second)) {
            // GET carries no body and a fixed path, so the blob is chosen by the checksum header
            // alone.
            Answer get = server.call("GET", "provider", null, reader, SHA1 + ": " + DigestUtils.sha1Hex(blob));
            assertEquals(200, get.status);
            assertArrayEquals(blob, get.bytes);
            // HEAD with the same header reports that the blob is present without sending it.
            assertEquals(200, server.call("HEAD", "provider", null, reader, SHA1 + ": " + DigestUtils.sha1Hex(blob))
                    .status);
        }
        // Listing needs the m scope; the body is a stream of serialized BinaryElement objects with
        // no count, so the loop reads until EOFException.
        Answer list = server.call("GET", "manager/listFiles", null, bearer("m"));
        assertEquals(200, list.status, list.text);
        List<String> held = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(list.bytes))) {
            while (true) {
                held.add(((BinaryElement) in.readObject()).getSha1());
            }
        } catch (EOFException end) {
            // the whole list is read
        }
        // containsAll rather than equality, so any other entries in the listing would not fail the
        // test.
        assertTrue(held.containsAll(List.of(DigestUtils.sha1Hex(first), DigestUtils.sha1Hex(second))), held.toString());
    }

    @Test
    void refusesCallsWithoutTheRightTokenAndAnswersMissingBlobs() throws Exception {
        // A well-formed checksum that the store does not hold.
        String missing = SHA1 + ": " + DigestUtils.sha1Hex("never stored");
        // With no token the answer is 401, with a challenge that names the realm, the service and
        // all four scopes.
        Answer anonymous = server.call("HEAD", "provider", null, null, missing);
        assertEquals(401, anonymous.status);
        assertEquals("Bearer realm=\"jf-binary-store\",service=\"jf-binary-store@node1\",scope=\"r,w,d,m\"",
                anonymous.header("WWW-Authenticate"));
        // The key directory of this client differs from the server's trusted one, while the
        // service and scopes match a valid writer, so only the signer sets it apart.
        String stranger = "Bearer " + new AccessClientImpl(new ServiceId("talleto", "stranger"),
                new File(clientKeys, "stranger")).createToken("talleto@stranger", List.of("r", "w"),
                List.of(SERVICE), 60, false).getTokenValue();
        assertEquals(403, server.send("PUT", "provider", new byte[]{1}, stranger, OCTETS).status);
        // A valid token without w is refused with 403, not 401, because a token was presented.
        assertEquals(403, server.send("PUT", "provider", new byte[]{1}, bearer("r"), OCTETS).status);
        Answer writeOnly = server.call("GET", "provider", null, bearer("w"), missing);
        assertEquals(403, writeOnly.status);
        // The refusal text names the permission that is missing.
        assertTrue(writeOnly.text.contains("Needs permission :r"), writeOnly.text);
        // With r, a checksum that is not held gives 404 for both GET and HEAD.
        assertEquals(404, server.call("GET", "provider", null, bearer("r"), missing).status);
        assertEquals(404, server.call("HEAD", "provider", null, bearer("r"), missing).status);
        // A value that is not a hex SHA-1 is answered as a bad request (400) rather than as not
        // found.
        assertEquals(400, server.call("GET", "provider", null, bearer("r"), SHA1 + ": not-a-sha1").status);
    }

    /**
     * A token of the client instance for the server's binary store, with the given permissions.
     */
    private String bearer(String... scope) {
        // Each call mints a fresh token for the store's service id, so a test can mix tokens of
        // different scopes.
        return "Bearer " + client.createToken("talleto@client", List.of(scope), List.of(SERVICE), 60,
                false).getTokenValue();
    }
}
