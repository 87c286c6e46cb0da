/*
 * Each test boots a fresh program on its own temporary home and uploads two generic files as
 * deployer. Most checks then call the BinaryServicesAddonImpl bean directly; two go through the
 * HTTP route. The first test compares whole reads, one range and a multi-part read against known
 * byte strings. The second checks the status codes and messages for unknown, malformed and
 * wrong-length checksums, and for bad ranges.
 */
package org.talleto.addon.binary;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.binary.provider.BinaryServicesAddonImpl;
import org.talleto.api.rest.binary.services.Part;
import org.talleto.rest.common.exception.RestException;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;

/**
 * 034's binary services: a stored binary, whole or in byte ranges, by its SHA-256. The core's route reaches the
 * add-on through addonByType, which answers the default (unlicensed) add-on; the jobs run on the add-on's own bean.
 */
class BinaryServicesTest {

    /**
     * Twenty ASCII bytes, so each offset shows as its own character: index 3 is '3' and index 7 is
     * '7'.
     */
    private static final byte[] FIRST = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
    /**
     * 34 bytes: offsets 0-2 spell "the", 4-9 "second" and 29-32 "part".
     */
    private static final byte[] SECOND = "the second binary, served in parts".getBytes(StandardCharsets.UTF_8);

    @TempDir
    File home;

    private RunningProgram program;
    private BinaryServicesAddonImpl addon;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        addon = program.boot().getContext().getBean(BinaryServicesAddonImpl.class);
        for (Object[] file : new Object[][]{{"bin/first.bin", FIRST}, {"bin/second.bin", SECOND}}) {
            // Each upload must answer 201, so a failed deploy stops the test during setup rather
            // than at a later lookup.
            assertEquals(201, program.send("PUT", "generic-local/" + file[0], (byte[]) file[1], "deployer",
                    "Content-Type: application/octet-stream").status);
        }
    }

    @AfterEach
    void stop() throws Exception {
        // Every test gets a new home and program, and closing here frees the program before the
        // next test starts.
        program.close();
    }

    @Test
    void readsABinaryAndItsByteRangesBySha256() throws Exception {
        try (InputStream in = addon.getBinaryBySha256(DigestUtils.sha256Hex(FIRST))) {
            assertArrayEquals(FIRST, in.readAllBytes());
        }
        // The end is exclusive: start 3 and end 8 yield bytes 3 to 7, which is "34567".
        try (InputStream in = addon.getBinaryPartBySha256(DigestUtils.sha256Hex(FIRST), 3, 8)) {
            assertEquals("34567", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String second = DigestUtils.sha256Hex(SECOND);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are written to out in list order with no separators: [0,3) "the", [4,10) "second"
        // and [29,33) "part" give "thesecondpart".
        addon.getBinaryPartsBySha256(second, List.of(new Part(0, 3), new Part(4, 10), new Part(29, 33)),
                addon.getBinaryBySha256(second), out);
        assertEquals("thesecondpart", out.toString(StandardCharsets.UTF_8));

        // the core's route asks addonByType, which answers the default add-on: no licence, no binary
        Answer route = program.call("GET", "api/binaries/sha256/" + DigestUtils.sha256Hex(FIRST), null, "deployer");
        // The checksum served by the direct call above is refused over HTTP, and adding a Range
        // header to the second request changes nothing.
        assertEquals(403, route.status);
        assertEquals(403, program.call("GET", "api/binaries/sha256/" + second, null, "deployer",
                "Range: bytes=0-2").status);
    }

    @Test
    void anUnknownOrMalformedChecksumOrABadRangeIsRefused() {
        RestException unknown = assertThrows(RestException.class,
                () -> addon.getBinaryBySha256(DigestUtils.sha256Hex("never stored")));
        // A well-formed SHA-256 that was never stored gives 404, unlike the 400 for a malformed
        // one.
        assertEquals(404, unknown.getStatusCode());
        RestException malformed = assertThrows(RestException.class, () -> addon.getBinaryBySha256("not-a-sha256"));
        assertEquals(400, malformed.getStatusCode());
        assertEquals("Request's checksum is not valid", malformed.getMessage());
        // a SHA-1 is no SHA-256
        assertEquals(400, assertThrows(RestException.class,
                () -> addon.getBinaryBySha256(DigestUtils.sha1Hex(FIRST))).getStatusCode());

        String first = DigestUtils.sha256Hex(FIRST);
        // The order of start and end is checked first: 8,3 gets this message, while 50,60 is in
        // valid order.
        assertEquals("Start can not be larger than end", assertThrows(RestException.class,
                () -> addon.getBinaryPartBySha256(first, 8, 3)).getMessage());
        // Both bounds of 50,60 lie past the 20-byte length, which gives "Bad chunk size".
        assertEquals("Bad chunk size", assertThrows(RestException.class,
                () -> addon.getBinaryPartBySha256(first, 50, 60)).getMessage());
        // a part past the end of the binary
        assertEquals("Bad chunk size", assertThrows(RestException.class, () -> addon.getBinaryPartsBySha256(first,
                Arrays.asList(new Part(0, 2), new Part(15, 30)), new ByteArrayInputStream(FIRST),
                new ByteArrayOutputStream())).getMessage());
    }
}
