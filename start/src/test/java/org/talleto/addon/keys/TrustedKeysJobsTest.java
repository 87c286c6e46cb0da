/*
 * Tests the trusted keys add-on against one program booted once for the whole class and shared by
 * every test. Each test runs as admin on an emptied key store, and the user is cleared afterwards.
 * Most jobs call the add-on bean directly: create, list, delete, export and import. The REST path
 * is called only to show that the licence check answers before the jobs. Keys come from two
 * generated key pairs that the tests add under aliases and then check by kid.
 */
package org.talleto.addon.keys;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.keys.TrustedKeysService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.keys.TrustedKey;
import org.talleto.model.xstream.keys.TrustedKeyImpl;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;
import org.talleto.start.RunningProgram;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.util.AlreadyExistsException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The trusted keys jobs: the REST resource is served by the running program, where the licence check answers the
 * core's default add-on; the jobs go on from just behind it, on the add-on bean taken from the context by its own
 * class, as admin, with keys the test makes.
 */
class TrustedKeysJobsTest {

    /**
     * The two pairs differ, since both are stored side by side. This lets the duplicate-key and
     * duplicate-alias refusals be told apart.
     */
    private static GpgKeys first;
    private static GpgKeys second;

    /**
     * Shared by the whole class as the program home. The last import step also reads it as a
     * folder that holds no exported keys file.
     */
    @TempDir
    static File home;

    /**
     * A fresh folder for each test, so the export test can expect it to start empty.
     */
    @TempDir
    File exportDir;

    private static RunningProgram program;
    private static KeysAddonImpl keys;

    @BeforeAll
    static void start() throws Exception {
        first = new GpgKeys("s3cret");
        second = new GpgKeys("s3cret");
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/api/");
        // The bean is taken by its own class, so its calls skip the licence check that the REST
        // resource meets.
        keys = program.boot().getContext().getBean(KeysAddonImpl.class);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @BeforeEach
    void asAdminWithNoKeys() {
        AuthenticationHolder.setUsername("admin");
        // The program outlives each test, so keys left by one test would show up in the next
        // test's alias lists.
        program.boot().getContext().getBean(TrustedKeysService.class).deleteAllTrustedKeys();
    }

    @AfterEach
    void asNobody() {
        AuthenticationHolder.clear();
    }

    private static String kid(GpgKeys pair) throws Exception {
        // Renders the 64-bit key id as 16 lowercase hex digits, zero-padded; an id of 0x1a gives
        // "000000000000001a".
        return String.format("%016x", PGPKeyParser.pgpPublicKeyParse(pair.publicKey.getBytes()).getKeyID());
    }

    private List<String> aliases() {
        // Aliases come in the order the add-on returns them, and the tests compare them with lists
        // in creation order.
        return keys.findAllTrustedKeys().stream().map(TrustedKey::getAlias).collect(Collectors.toList());
    }

    @Test
    void theLicenceCheckAnswersTheDefaultAddOn() throws Exception {
        String body = "{\"alias\":\"first\",\"trustedKey\":" + new ObjectMapper().writeValueAsString(first.publicKey)
                + "}";
        // Both POST and GET get 403 as admin, because the unlicensed default add-on answers behind
        // the resource.
        assertEquals(403, program.call("POST", "security/keys/trusted", body, "admin").status);
        assertEquals(403, program.call("GET", "security/keys/trusted", null, "admin").status);
        // the resource's own check of the body comes before it
        RunningProgram.Answer broken = program.call("POST", "security/keys/trusted", "{\"alias\":", "admin");
        // Truncated JSON gets 400 rather than 403.
        assertEquals(400, broken.status);
    }

    @Test
    void addsListsAndDeletesKeys() throws Exception {
        TrustedKey added = keys.createTrustedKey(first.publicKey, "first");
        keys.createTrustedKey(second.publicKey, "second");

        PGPPublicKey parsed = PGPKeyParser.pgpPublicKeyParse(first.publicKey.getBytes());
        assertEquals(kid(first), added.getKid());
        // Twenty colon-separated pairs of lowercase hex, that is 40 hex digits.
        assertTrue(added.getFingerprint().matches("([0-9a-f]{2}:){19}[0-9a-f]{2}"));
        assertEquals("repo <repo@example.com>", added.getIssuedBy());
        assertEquals(parsed.getCreationTime().getTime(), added.getIssued());
        assertEquals(0, added.getExpiry());
        assertEquals(List.of("first", "second"), aliases());
        // kept in the core's configs
        String stored = program.boot().getContext().getBean(ConfigsService.class).getConfig("trusted.keys");
        assertTrue(stored.contains(kid(second)));

        // The spaces around the kid show that it is trimmed before the lookup.
        keys.deleteTrustedKey(" " + kid(first) + " ");
        assertEquals(List.of("second"), aliases());
        // A second delete of the same kid finds nothing and reports 404.
        NotFoundException missing = assertThrows(NotFoundException.class, () -> keys.deleteTrustedKey(kid(first)));
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    void refusesNonAdminsDuplicatesAndBadInput() throws Exception {
        keys.createTrustedKey(first.publicKey, "first");

        // The same key under a new alias is refused for the key.
        AlreadyExistsException sameKey = assertThrows(AlreadyExistsException.class,
                () -> keys.createTrustedKey(first.publicKey, "other"));
        assertEquals("Trusted Key already exists", sameKey.getMessage());
        // A new key under a taken alias is refused for the alias.
        AlreadyExistsException sameAlias = assertThrows(AlreadyExistsException.class,
                () -> keys.createTrustedKey(second.publicKey, "first"));
        assertEquals("Alias 'first' already exists", sameAlias.getMessage());
        BadRequestException notAKey = assertThrows(BadRequestException.class,
                () -> keys.createTrustedKey("not a key", "bad"));
        assertEquals("Error parsing Trusted Key", notAKey.getMessage());
        // An alias with a space, or no alias at all, fails before anything is stored.
        assertThrows(IllegalArgumentException.class, () -> keys.createTrustedKey(second.publicKey, "a b"));
        assertThrows(IllegalArgumentException.class, () -> keys.createTrustedKey(second.publicKey, null));
        // None of the refused calls left an entry behind.
        assertEquals(List.of("first"), aliases());

        // For a user other than admin, listing and deleting fail with an authorization error.
        AuthenticationHolder.setUsername("deployer");
        assertThrows(AuthorizationRestException.class, () -> keys.findAllTrustedKeys());
        assertThrows(AuthorizationRestException.class, () -> keys.deleteTrustedKey(kid(first)));
    }

    @Test
    void exportsAndImportsTheKeys() throws Exception {
        keys.createTrustedKey(first.publicKey, "first");
        keys.createTrustedKey(second.publicKey, "second");
        // the core's export has made the security folder by then
        assertTrue(new File(exportDir, "etc/security").mkdirs());
        ExportSettings export = new ExportSettings(exportDir);
        keys.exportTo(export);
        assertFalse(export.getStatusHolder().isError());
        File file = new File(exportDir, "etc/security/trusted.keys.json");
        assertTrue(Files.readString(file.toPath()).contains(kid(second)));

        // an import replaces all keys; an entry without an alias gets its kid
        TrustedKeysService store = program.boot().getContext().getBean(TrustedKeysService.class);
        // The store is made to differ from the file: second is dropped and an extra key is added.
        // The file's alias for second is then blanked.
        store.deleteTrustedKey(kid(second));
        store.createTrustedKey(TrustedKeyImpl.builder().kid("0123456789abcdef").alias("extra").build());
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("\"second\"", "\"\""));
        ImportSettings imported = new ImportSettings(exportDir);
        keys.importFrom(imported);
        assertFalse(imported.getStatusHolder().isError());
        // After the import, extra is gone and second is listed under its kid.
        assertEquals(List.of("first", kid(second)), aliases());

        // no file: the store is left empty
        keys.importFrom(new ImportSettings(home));
        assertEquals(List.of(), aliases());
    }

    @Test
    void reportsAnExportThatCannotWriteAndExportsNothingWithoutKeys() throws Exception {
        ExportSettings empty = new ExportSettings(exportDir);
        keys.exportTo(empty);
        assertFalse(empty.getStatusHolder().isError());
        // With no keys, the export writes nothing, not even an empty file.
        assertArrayEquals(new String[0], exportDir.list());

        keys.createTrustedKey(first.publicKey, "first");
        MutableStatusHolder status = new MutableStatusHolder();
        // Here etc/security was never made, so the write fails, and the message lands in the
        // status holder passed in.
        keys.exportTo(new ExportSettings(exportDir, status));
        assertEquals("Failed to create/write to file trusted.keys.json", status.getStatusMsg());
    }
}
