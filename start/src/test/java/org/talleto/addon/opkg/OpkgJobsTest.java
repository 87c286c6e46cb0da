/*
 * Exercises the Opkg add-on end to end against a booted program, with a fresh home directory and a
 * local upstream feed per test. Each test builds .ipk archives in memory and deploys them over
 * HTTP. Because indices are written asynchronously, it then polls the served Packages,
 * Packages.gz, Packages.stamps and .sig files until they show the change. Reindexing and metadata
 * calculation are also driven directly on beans taken from the context, bypassing the HTTP layer.
 * The remote-feed test counts upstream hits to show which cached files get fetched again.
 */
package org.talleto.addon.opkg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jalrenor.repomd.util.GpgSigner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.addon.opkg.remote.OpkgIndexChecker;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.TestArchives;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Opkg jobs as the program serves them: .ipk files deployed at /api/<repo>/<path>, the feed's indices read back
 * there, the reindex at /api/opkg/reindex/<repo>, and a feed that the test serves on 127.0.0.1 behind the remote.
 * Writing a feed's indices after a change needs no licence (the storage interceptor calls the Opkg service); the
 * reindex sits behind the licence check and is run on OpkgAddonImpl taken from the context.
 */
class OpkgJobsTest {


    /**
     * JUnit makes a new directory for each test; it becomes the program's home, so the trash path
     * checked after deleting an index resolves under it.
     */
    @TempDir
    File home;

    private UpstreamServer feed;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // Started before the program because its URL goes into the settings that define the remote
        // repository.
        feed = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // A zero quiet period lets the indexer run as soon as a change lands, but it still runs
        // asynchronously, so tests poll with await rather than reading at once.
        settings.setProperty("opkg.index.quietPeriodSecs", "0");
        settings.setProperty("repo.opkg-remote.url", feed.url());
        // One hour is far longer than any test, so a cached remote index never expires by time
        // here; only the expiry triggered by other index fetches can make the remote fetch again.
        settings.setProperty("repo.opkg-remote.retrievalCachePeriodSecs", "3600");
        // Paths given to get, call and send are relative to this prefix.
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        feed.close();
    }

    @Test
    void writesTheFeedIndicesOfDeployedPackagesAndKeepsThemInStepOnDelete() throws Exception {
        // Only hello carries a Depends field; world passes null, so its control file has no
        // Depends line.
        byte[] hello = ipk("hello", "1.0", "all", "libc");
        byte[] world = ipk("world", "2.0-r1", "mips_24kc", null);
        deploy("opkg-local", "base/hello_1.0_all.ipk", hello);
        deploy("opkg-local", "base/world_2.0-r1_mips_24kc.ipk", world);

        // Waiting for world alone is enough, because stanza fails if hello's stanza is absent.
        String packages = await("opkg-local/base/Packages", text -> text.contains("Package: world"));
        String helloStanza = stanza(packages, "hello");
        assertTrue(helloStanza.contains("Version: 1.0\n"), helloStanza);
        assertTrue(helloStanza.contains("Depends: libc\n"), helloStanza);
        assertTrue(helloStanza.contains("Architecture: all\n"), helloStanza);
        // Filename is relative to the feed folder base, not the full repository path.
        assertTrue(helloStanza.contains("Filename: hello_1.0_all.ipk\n"), helloStanza);
        // Size and SHA256 are computed over the exact bytes deployed, so both are checked against
        // the in-memory archive.
        assertTrue(helloStanza.contains("Size: " + hello.length + "\n"), helloStanza);
        assertTrue(helloStanza.contains("SHA256: " + DigestUtils.sha256Hex(hello)), helloStanza);
        assertFalse(helloStanza.contains("MD5sum"), helloStanza);
        assertTrue(stanza(packages, "world").contains("Filename: world_2.0-r1_mips_24kc.ipk\n"), packages);
        // The compressed index must decompress to exactly the same text as the plain one.
        assertEquals(packages, gunzip(program.get("opkg-local/base/Packages.gz").bytes));
        String stamps = program.get("opkg-local/base/Packages.stamps").text;
        // Exactly two lines, each a decimal stamp, a space and one of the two file names, in
        // either order.
        assertTrue(stamps.matches("(?s)(\\d+ (hello_1.0_all|world_2.0-r1_mips_24kc)\\.ipk\n){2}"), stamps);
        // no key is stored: nothing is signed
        assertEquals(404, program.get("opkg-local/base/Packages.sig").status);
        // the package itself, as a client downloads it
        assertArrayEquals(hello, program.get("opkg-local/base/hello_1.0_all.ipk").bytes);

        // Deleting a package must drop its stanza on the next asynchronous pass.
        assertEquals(204, program.call("DELETE", "opkg-local/base/world_2.0-r1_mips_24kc.ipk", null, "admin").status);
        packages = await("opkg-local/base/Packages", text -> !text.contains("Package: world"));
        assertTrue(packages.contains("Package: hello"), packages);
        assertEquals(packages, gunzip(program.get("opkg-local/base/Packages.gz").bytes));
        // the indices are written again, not kept in the trash when deleted
        assertEquals(204, program.call("DELETE", "opkg-local/base/Packages", null, "admin").status);
        // The index is regenerated from the packages, so deleting it leaves nothing under home's
        // trash folder.
        assertFalse(new File(home, "data/trash/opkg-local/base/Packages").exists());
    }

    @Test
    void followsPackagesMovedAndCopiedBetweenFeeds() throws Exception {
        deploy("opkg-local", "x/hello_1.0_all.ipk", ipk("hello", "1.0", "all", null));
        deploy("opkg-local", "x/world_2.0_all.ipk", ipk("world", "2.0", "all", null));
        await("opkg-local/x/Packages", text -> text.contains("Package: hello") && text.contains("Package: world"));
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);

        // A copy into another repository and folder; isError false means the operation succeeded,
        // and the target feed y must gain a stanza.
        assertFalse(repositories.copy(RepoPathFactory.create("opkg-local", "x/hello_1.0_all.ipk"),
                RepoPathFactory.create("opkg-local2", "y/hello_1.0_all.ipk")).isError());
        await("opkg-local2/y/Packages", text -> text.contains("Package: hello"));
        // Unlike the copy, a move removes the package from x, so x's index must lose world while
        // keeping hello.
        assertFalse(repositories.move(RepoPathFactory.create("opkg-local", "x/world_2.0_all.ipk"),
                RepoPathFactory.create("opkg-local2", "y/world_2.0_all.ipk")).isError());
        await("opkg-local2/y/Packages", text -> text.contains("Package: hello") && text.contains("Package: world"));
        String source = await("opkg-local/x/Packages", text -> !text.contains("Package: world"));
        assertTrue(source.contains("Package: hello"), source);
    }

    @Test
    void reindexesEveryFeedOfTheRepositoryFromJustBehindTheLicenceCheck() throws Exception {
        // Two feeds at different depths, a and b/c, so the reindex must find every folder holding
        // packages.
        deploy("opkg-local2", "a/hello_1.0_all.ipk", ipk("hello", "1.0", "all", null));
        deploy("opkg-local2", "b/c/world_2.0_all.ipk", ipk("world", "2.0", "all", null));
        await("opkg-local2/a/Packages", text -> text.contains("Package: hello"));
        await("opkg-local2/b/c/Packages", text -> text.contains("Package: world"));
        // One feed loses its plain index and the other its compressed one, so the reindex must
        // recreate both kinds.
        assertEquals(204, program.call("DELETE", "opkg-local2/a/Packages", null, "admin").status);
        assertEquals(204, program.call("DELETE", "opkg-local2/b/c/Packages.gz", null, "admin").status);

        // through the add-on manager the default add-on answers: nothing is computed
        Answer answer = program.call("POST", "opkg/reindex/opkg-local2", null, "admin");
        // The request succeeds with the success text, yet a/Packages stays missing, showing
        // nothing was written.
        assertEquals(200, answer.status);
        assertEquals("Indices recalculation for Opkg repository opkg-local2 has been finished successfully", answer.text);
        assertEquals(404, program.get("opkg-local2/a/Packages").status);

        // Called directly with no passphrase; the reads right after it, with no polling, show the
        // indices are written before the call returns.
        context.getBean(OpkgAddonImpl.class).recalculateEntireRepo("opkg-local2", null, false, true);
        assertTrue(program.get("opkg-local2/a/Packages").text.startsWith("Package: hello\n"));
        assertTrue(gunzip(program.get("opkg-local2/b/c/Packages.gz").bytes).startsWith("Package: world\n"));
        // a feed folder holds its own packages only
        assertFalse(program.get("opkg-local2/a/Packages").text.contains("world"));
    }

    @Test
    void onePassWithAWholeRepositoryReindexStillIndexesTheOtherRepositories() throws Exception {
        deploy("opkg-local", "x/hello_1.0_all.ipk", ipk("hello", "1.0", "all", null));
        deploy("opkg-local2", "a/world_2.0_all.ipk", ipk("world", "2.0", "all", null));
        await("opkg-local/x/Packages", text -> text.contains("Package: hello"));
        await("opkg-local2/a/Packages", text -> text.contains("Package: world"));
        assertEquals(204, program.call("DELETE", "opkg-local/x/Packages", null, "admin").status);
        assertEquals(204, program.call("DELETE", "opkg-local2/a/Packages", null, "admin").status);

        // One whole-repository event and one single-folder event for another repository in the
        // same call. Set.of gives no order, so both must be indexed whichever runs first. The
        // immediate reads show the work is done on return.
        context.getBean(OpkgServiceImpl.class).calculateMetadata(Set.of(
                OpkgCalculationEvent.indexEntireRepoEvent("opkg-local2", null),
                new OpkgCalculationEvent("opkg-local", "x", null, false)), false);
        assertTrue(program.get("opkg-local2/a/Packages").text.startsWith("Package: world\n"));
        assertTrue(program.get("opkg-local/x/Packages").text.startsWith("Package: hello\n"));
    }

    @Test
    void signsTheIndicesWithTheStoredKeyForTheGivenOrStoredPassphrase() throws Exception {
        // The key pair is protected by the passphrase "secret", the same string passed to
        // recalculateEntireRepo and later stored.
        GpgKeys keys = new GpgKeys("secret");
        GpgKeyStore keyStore = context.getBean(GpgKeyStore.class);
        keyStore.savePublicKey(keys.publicKey);
        keyStore.savePrivateKey(keys.privateKey);
        deploy("opkg-local", "hello_1.0_all.ipk", ipk("hello", "1.0", "all", null));
        // no passphrase given nor stored: the root feed is written unsigned
        await("opkg-local/Packages", text -> text.contains("Package: hello"));
        assertEquals(404, program.get("opkg-local/Packages.sig").status);

        // The explicit passphrase unlocks the stored key, so this pass writes Packages.sig and
        // Packages.gz.sig.
        context.getBean(OpkgAddonImpl.class).recalculateEntireRepo("opkg-local", "secret", false, true);
        assertSigned("opkg-local/Packages", keys.publicKey);
        byte[] packagesGz = program.get("opkg-local/Packages.gz").bytes;
        // the .gz's signature is made over the compressed index
        assertTrue(GpgSigner.verifyFile(keys.publicKey, program.get("opkg-local/Packages.gz.sig").text,
                new ByteArrayInputStream(packagesGz)));

        // after a change the indices are signed with the passphrase stored with the key
        keyStore.savePassPhrase("secret");
        // This deploy triggers an asynchronous pass, which has no passphrase argument and must use
        // the stored one.
        deploy("opkg-local", "world_2.0_all.ipk", ipk("world", "2.0", "all", null));
        await("opkg-local/Packages", text -> text.contains("Package: world"));
        assertSigned("opkg-local/Packages", keys.publicKey);
    }

    @Test
    void answersReindexRequestsItCannotServe() throws Exception {
        // An unknown repository gives 404, a remote one 400, a repository of another type 400, and
        // a user who may not manage it 403.
        assertEquals(404, program.call("POST", "opkg/reindex/no-such-repo", null, "admin").status);
        Answer remote = program.call("POST", "opkg/reindex/opkg-remote", null, "admin");
        assertEquals(400, remote.status);
        assertTrue(remote.text.contains("only be performed on local repositories"), remote.text);
        Answer npm = program.call("POST", "opkg/reindex/npm-local", null, "admin");
        assertEquals(400, npm.status);
        assertTrue(npm.text.contains("doesn't handle Opkg requests"), npm.text);
        // the deployer may not manage the repository
        assertEquals(403, program.call("POST", "opkg/reindex/opkg-local", null, "deployer").status);

        // a file named .ipk that is no package is left out of the index; the others are indexed
        deploy("opkg-local", "mixed/broken_1.0_all.ipk", "not an archive".getBytes(StandardCharsets.UTF_8));
        deploy("opkg-local", "mixed/hello_1.0_all.ipk", ipk("hello", "1.0", "all", null));
        String packages = await("opkg-local/mixed/Packages", text -> text.contains("Package: hello"));
        assertFalse(packages.contains("broken"), packages);
        // Only hello is stamped; split drops the trailing empty string after the last newline, so
        // one line gives length 1.
        assertEquals(1, program.get("opkg-local/mixed/Packages.stamps").text.split("\n").length);
    }

    @Test
    void fetchesAgainTheCachedIndicesThatAnotherIndexFetchExpires() throws Exception {
        byte[] hello = ipk("hello", "1.0", "all", null);
        // feed.hosted maps request paths to the bytes the upstream serves; feed.hits counts
        // requests per path.
        feed.hosted.put("/Packages", "Package: hello\n".getBytes(StandardCharsets.UTF_8));
        feed.hosted.put("/Packages.sig", "signature".getBytes(StandardCharsets.UTF_8));
        feed.hosted.put("/hello_1.0_all.ipk", hello);

        // The first request fetches from upstream and caches, making the Packages hit count 1.
        assertEquals("Package: hello\n", program.get("opkg-remote/Packages").text);
        assertArrayEquals(hello, program.get("opkg-remote/hello_1.0_all.ipk").bytes);
        // within the cache period the cached index is served
        feed.hosted.put("/Packages", "Package: hello\n\nPackage: world\n".getBytes(StandardCharsets.UTF_8));
        // The upstream index changed, but the cached copy is served and the hit count stays at 1.
        assertEquals("Package: hello\n", program.get("opkg-remote/Packages").text);
        assertEquals(1, feed.hits.get("/Packages").get());

        // the feed's signature is fetched: its Packages are expired, and fetched again on their next request
        assertEquals(200, program.get("opkg-remote/Packages.sig").status);
        assertEquals("Package: hello\n\nPackage: world\n", program.get("opkg-remote/Packages").text);
        assertEquals(2, feed.hits.get("/Packages").get());
        assertArrayEquals(hello, program.get("opkg-remote/hello_1.0_all.ipk").bytes);
        assertEquals(1, feed.hits.get("/hello_1.0_all.ipk").get());

        // a fetched index expires the cached stamps and signature of its folder
        feed.hosted.put("/Packages.stamps", "1 hello_1.0_all.ipk\n".getBytes(StandardCharsets.UTF_8));
        // The stamps are fetched and cached here, after Packages was fetched again.
        assertEquals("1 hello_1.0_all.ipk\n", program.get("opkg-remote/Packages.stamps").text);
        feed.hosted.put("/Packages.sig", "signature 2".getBytes(StandardCharsets.UTF_8));
        feed.hosted.put("/Packages.stamps", "2 hello_1.0_all.ipk\n".getBytes(StandardCharsets.UTF_8));
        // Both the signature cached earlier and the stamps just cached come back with the new
        // upstream content, so neither cached copy was kept across these fetches.
        assertEquals("signature 2", program.get("opkg-remote/Packages.sig").text);
        assertEquals("2 hello_1.0_all.ipk\n", program.get("opkg-remote/Packages.stamps").text);

        OpkgIndexChecker checker = context.getBean(OpkgIndexChecker.class);
        // Compressed indices and their signatures count as expirable, packages do not, and the
        // repository type is checked too: a Debian repository's Packages is not expirable here.
        assertTrue(checker.isExpirable(RepoType.Opkg, "opkg-remote-cache", "a/Packages.gz"));
        assertTrue(checker.isExpirable(RepoType.Opkg, "opkg-remote-cache", "a/Packages.gz.sig"));
        assertFalse(checker.isExpirable(RepoType.Opkg, "opkg-remote-cache", "a/hello_1.0_all.ipk"));
        assertFalse(checker.isExpirable(RepoType.Debian, "deb-remote-cache", "a/Packages"));
    }

    /**
     * The index and its signature are written one after the other: the two read together match within 10 s.
     */
    private void assertSigned(String path, String publicKey) throws Exception {
        // Up to 101 reads, 100 ms apart, give the index and its signature about 10 s to match.
        for (int attempt = 0; ; attempt++) {
            Answer signature = program.get(path + ".sig");
            // The signature must already exist on the first read; a missing one fails at once
            // rather than being retried.
            assertEquals(200, signature.status, path + ".sig");
            boolean verified = GpgSigner.verifyFile(publicKey, signature.text,
                    new ByteArrayInputStream(program.get(path).bytes));
            // On the last attempt assertTrue fails with the path, so a mismatch never loops
            // forever.
            if (verified || attempt == 100) {
                assertTrue(verified, path);
                return;
            }
            Thread.sleep(100);
        }
    }

    private void deploy(String repoKey, String path, byte[] content) throws IOException {
        // A new artifact answers 201; the octet-stream type sends the archive bytes unchanged.
        assertEquals(201, program.send("PUT", repoKey + "/" + path, content, "admin",
                "Content-Type: application/octet-stream").status);
    }

    /**
     * The indices are written asynchronously after a change: polls until the file is served and passes the check.
     */
    private String await(String path, Predicate<String> check) throws Exception {
        Answer answer = null;
        // 200 tries at 50 ms give about 10 s before failing.
        for (int i = 0; i < 200; i++) {
            answer = program.get(path);
            if (answer.status == 200 && check.test(answer.text)) {
                return answer.text;
            }
            Thread.sleep(50);
        }
        // answer is set because the loop runs at least once; fail throws, and the return only
        // satisfies the compiler.
        fail(path + " answered " + answer.status + ": " + answer.text);
        return null;
    }

    private static String stanza(String packages, String name) {
        // Stanzas are separated by a blank line. Matching "Package: name" plus a newline keeps
        // hello from matching a longer name such as hello2.
        for (String stanza : packages.split("\n\n")) {
            if (stanza.startsWith("Package: " + name + "\n")) {
                // split removes the separator, so a newline is added back to let checks like
                // "Version: 1.0\n" pass even on the stanza's last field.
                return stanza + "\n";
            }
        }
        fail("No stanza of " + name + " in " + packages);
        return null;
    }

    private static String gunzip(byte[] bytes) throws IOException {
        // Reads the whole decompressed stream and decodes it as UTF-8, the encoding used when
        // comparing with the plain index text.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An .ipk as opkg-build makes it: an ar archive of debian-binary, control.tar.gz (./control) and data.tar.gz.
     */
    private static byte[] ipk(String name, String version, String architecture, String depends) throws IOException {
        // Builds the control text field by field; the Depends line is left out entirely when
        // depends is null.
        String control = "Package: " + name + "\nVersion: " + version + "\n"
                + (depends == null ? "" : "Depends: " + depends + "\n") + "Section: utils\nArchitecture: "
                + architecture + "\nMaintainer: Dev <dev@example.com>\nDescription: " + name + " for the tests\n";
        // The data part holds one file at ./usr/bin/<name>, a shell script that echoes the name.
        return TestArchives.dpkg(control, "./usr/bin/" + name, "#!/bin/sh\necho " + name + "\n");
    }
}
