/*
 * Boots the program against a fresh home and a local upstream HTTP server, then checks the Debian
 * support end to end: packages deployed by PUT with matrix coordinates, the Packages and Release
 * indexes that appear afterwards, their GPG signatures, virtual and remote repositories,
 * recalculation, package metadata, and the Wicket panels for apt set-up and signing keys. start
 * and stop give each test its own home, work folder, upstream and running program, so no state
 * carries over between tests. Index reads go through await or awaitSigned, which poll because
 * indexing finishes after the deploy returns. The apt parts run a real apt-get against a private
 * root built by aptRoot and are skipped when apt-get is absent.
 */
package org.talleto.addon.debian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.jalrenor.repomd.util.GpgSigner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.addon.debian.gpg.web.GpgKeyStorePanel;
import org.talleto.addon.debian.web.dist.DebianDistributionManagementPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;
import org.talleto.start.RunningProgram;
import org.talleto.start.TestArchives;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The Debian jobs as the program serves them: the start booted and serving over HTTP on 127.0.0.1, .deb packages
 * built by the test deployed with their distribution, component and architecture as matrix parameters to the Debian
 * locals of the start's settings, and a Debian repository that the test serves on 127.0.0.1 behind the remote. A
 * deploy indexes the package (a storage interceptor, no licence needed); what goes through addonByType(DebianAddon)
 * (recalculation, metadata for the UI) is tried on the add-on's own bean, just behind the licence check.
 */
class DebianJobsTest {

    /**
     * Matrix parameters appended to a deploy path; they place a package in distribution focal,
     * component main, architecture amd64, which is why the tests read
     * dists/focal/main/binary-amd64/Packages.
     */
    private static final String COORDINATES = ";deb.distribution=focal;deb.component=main;deb.architecture=amd64";

    /**
     * A fresh folder for each test, handed to the program as its home;
     * aDebWithoutItsDistributionIsKeptButNotIndexed lists its data/repositories folder directly.
     */
    @TempDir
    File home;

    /**
     * A folder for each test holding the apt root, the exported public key and the key files
     * uploaded through the panels.
     */
    @TempDir
    Path work;

    /**
     * Serves its hosted map over HTTP and counts hits by path; the remote repository deb-remote
     * points at it.
     */
    private UpstreamServer upstream;
    private RunningProgram program;
    /**
     * Application context of the booted program, from which the tests take the key store, the
     * add-on and the repository services.
     */
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // The upstream has to exist before the settings are filled in, because its URL becomes
        // repo.deb-remote.url.
        upstream = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.deb-remote.url", upstream.url() + "/");
        // A retrieval cache period of zero is what
        // remoteKeepsTheUpstreamIndexFreshButItsPackagesCached relies on when it expects Release
        // to be fetched from upstream on each of its two reads.
        settings.setProperty("repo.deb-remote.retrievalCachePeriodSecs", "0");
        program = new RunningProgram(settings, "/");
        // boot() starts the program; the context is kept so later steps can look up beans.
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @Test
    void indexesDeployedDebsThatAptInstalls() throws Exception {
        // The passphrase is saved too, so the calculation that follows each deploy can sign the
        // Release on its own.
        GpgKeys keys = storeKeys();
        // hello has no dependency, while world declares Depends: hello (>= 1.0), which the apt
        // install later follows.
        byte[] hello = deb("hello", "1.0", "amd64", null);
        deploy("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb" + COORDINATES, hello);
        deploy("deb-local", "pool/main/w/world/world_2.0_all.deb" + COORDINATES, deb("world", "2.0", "all", "hello"));

        // Polls until both packages are listed, since indexing runs after the PUT has returned.
        String packages = await("deb-local/dists/focal/main/binary-amd64/Packages",
                text -> text.contains("Package: hello") && text.contains("Package: world"));
        assertTrue(packages.contains("Filename: pool/main/h/hello/hello_1.0_amd64.deb\n"), packages);
        assertTrue(packages.contains("SHA256: " + DigestUtils.sha256Hex(hello)), packages);
        // signed with the key pair and passphrase of the key store
        String release = awaitSigned("deb-local/dists/focal/", keys.publicKey, text -> text.contains(" "
                + DigestUtils.sha256Hex(packages) + " " + String.format("%16d", packages.length())
                + " main/binary-amd64/Packages\n"));
        assertTrue(release.contains("Components: main"), release);
        // InRelease is the clear-signed form of Release, so it opens with the PGP signed-message
        // header.
        assertTrue(program.get("deb-local/dists/focal/InRelease").text.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
        // what the deploy's matrix parameters and the control file gave the package
        org.talleto.md.Properties properties = context.getBean(org.talleto.api.properties.PropertiesService.class)
                .getProperties(RepoPathFactory.create("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb"));
        // deb.distribution comes from the deploy's matrix parameter, and sha256 is the checksum of
        // the stored bytes.
        assertEquals("focal", properties.getFirst("deb.distribution"));
        assertEquals(DigestUtils.sha256Hex(hello), properties.getFirst("sha256"));

        // Debian's own client, with its state in a folder of the test, trusting the stored public key only
        assumeTrue(new File("/usr/bin/apt-get").canExecute(), "apt-get is not installed");
        // The sources line points at deb-local and, through signed-by, trusts only the key file
        // written from the store's public key.
        Path root = aptRoot("deb-local", keys.publicKey);
        String update = apt(root, "update");
        // A missing key shows up as NO_PUBKEY and apt warnings start with "W: "; either one fails
        // the test.
        assertTrue(update.contains("focal InRelease") && !update.contains("NO_PUBKEY") && !update.contains("W: "),
                update);
        // --download-only fetches the .deb files into the private archives cache without
        // installing anything.
        apt(root, "install", "-y", "--download-only", "world");
        // world depends on hello: apt fetches both from the program
        assertArrayEquals(hello, Files.readAllBytes(root.resolve("var/cache/apt/archives/hello_1.0_amd64.deb")));
        assertTrue(Files.isRegularFile(root.resolve("var/cache/apt/archives/world_2.0_all.deb")));

        // a package deleted leaves the index
        assertEquals(204, program.call("DELETE", "deb-local/pool/main/h/hello/hello_1.0_amd64.deb", null,
                "admin").status);
        // Polls again, because removal from the index is also calculated after the call returns.
        await("deb-local/dists/focal/main/binary-amd64/Packages", text -> !text.contains("Package: hello"));
    }

    @Test
    void virtualServesTheMergedIndexOfItsMembersSignedWithItsOwnKey() throws Exception {
        GpgKeys keys = storeKeys();
        byte[] world = deb("world", "2.0", "all", "hello");
        // remote exists only on the upstream and is reached through the remote member of the
        // virtual deb.
        byte[] remote = deb("remote", "3.0", "amd64", null);
        // the remote member: a Release that lists its gzipped Packages index, signed with the upstream's own key
        byte[] remotePackages = gz("Package: remote\nVersion: 3.0\nArchitecture: amd64\n"
                + "Filename: pool/main/r/remote/remote_3.0_amd64.deb\nSize: " + remote.length + "\nSHA256: "
                + DigestUtils.sha256Hex(remote) + "\nDescription: the remote package\n");
        // The upstream Release lists the gzipped index in an MD5Sum section, as its md5, its byte
        // length and its path.
        String upstreamRelease = "Suite: focal\nComponents: main\nMD5Sum:\n " + DigestUtils.md5Hex(remotePackages)
                + " " + remotePackages.length + " main/binary-amd64/Packages.gz\n";
        // A separate key pair: apt trusts only the program's key, so the virtual has to re-sign
        // the merged index rather than pass the upstream signature through.
        GpgKeys upstreamKeys = new GpgKeys("upstream");
        upstream.hosted.put("/pool/main/r/remote/remote_3.0_amd64.deb", remote);
        upstream.hosted.put("/dists/focal/main/binary-amd64/Packages.gz", remotePackages);
        upstream.hosted.put("/dists/focal/Release", upstreamRelease.getBytes(StandardCharsets.UTF_8));
        // InRelease clear-signs the Release text, while Release.gpg carries a detached signature
        // of the same bytes.
        upstream.hosted.put("/dists/focal/InRelease", GpgSigner.clearSignFile(upstreamKeys.privateKey, "upstream",
                upstreamRelease).getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put("/dists/focal/Release.gpg", GpgSigner.signFile(upstreamKeys.privateKey, "upstream",
                new ByteArrayInputStream(upstreamRelease.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8));
        // hello and world go to different locals, so only the virtual sees both of them.
        deploy("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb" + COORDINATES, deb("hello", "1.0", "amd64", null));
        deploy("deb-local2", "pool/main/w/world/world_2.0_all.deb" + COORDINATES, world);

        // each local's calculation asks for the calculation of the virtual repositories over it
        String merged = await("deb/dists/focal/main/binary-amd64/Packages",
                text -> text.contains("Package: hello") && text.contains("Package: world")
                        && text.contains("Package: remote"));
        // A local's own index keeps only the packages deployed to it.
        assertFalse(program.get("deb-local/dists/focal/main/binary-amd64/Packages").text.contains("Package: world"));
        // the virtual's own Release, signed with the program's key; no InRelease (a member's would not match)
        awaitSigned("deb/dists/focal/", keys.publicKey, release -> release.contains(" "
                + DigestUtils.sha256Hex(merged) + " " + String.format("%16d", merged.length())
                + " main/binary-amd64/Packages\n"));
        assertEquals(404, program.get("deb/dists/focal/InRelease").status);

        // apt trusting the program's key only: the packages it lists are served by the virtual from its members
        assumeTrue(new File("/usr/bin/apt-get").canExecute(), "apt-get is not installed");
        // apt is pointed at the virtual alone, so every package must come through it.
        Path root = aptRoot("deb", keys.publicKey);
        String update = apt(root, "update");
        assertTrue(!update.contains("NO_PUBKEY") && !update.contains("W: "), update);
        apt(root, "install", "-y", "--download-only", "world", "remote");
        assertArrayEquals(world, Files.readAllBytes(root.resolve("var/cache/apt/archives/world_2.0_all.deb")));
        assertArrayEquals(remote, Files.readAllBytes(root.resolve("var/cache/apt/archives/remote_3.0_amd64.deb")));
        // hello is fetched only as world's dependency; its bytes come from deb-local through the
        // virtual.
        assertTrue(Files.isRegularFile(root.resolve("var/cache/apt/archives/hello_1.0_amd64.deb")));
    }

    @Test
    void theIndexFollowsAPackageMovedToAnotherLocal() throws Exception {
        deploy("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb" + COORDINATES, deb("hello", "1.0", "amd64", null));
        deploy("deb-local", "pool/main/w/world/world_2.0_all.deb" + COORDINATES, deb("world", "2.0", "all", null));
        await("deb-local/dists/focal/main/binary-amd64/Packages",
                text -> text.contains("Package: hello") && text.contains("Package: world"));

        // move returns a status object; isError being false means the move succeeded.
        assertFalse(context.getBean(InternalRepositoryService.class).move(
                RepoPathFactory.create("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb"),
                RepoPathFactory.create("deb-local2", "pool/main/h/hello/hello_1.0_amd64.deb")).isError());

        // the package keeps its coordinates: indexed where it went, dropped where it was
        await("deb-local2/dists/focal/main/binary-amd64/Packages", text -> text.contains("Package: hello"));
        // world stays in the source index, and only the moved hello leaves it.
        await("deb-local/dists/focal/main/binary-amd64/Packages",
                text -> !text.contains("Package: hello") && text.contains("Package: world"));
    }

    @Test
    void remoteKeepsTheUpstreamIndexFreshButItsPackagesCached() throws Exception {
        byte[] remote = deb("remote", "3.0", "amd64", null);
        upstream.hosted.put("/pool/main/r/remote/remote_3.0_amd64.deb", remote);
        // Plain, unsigned index files that the remote passes on as they are.
        upstream.hosted.put("/dists/focal/Release", "Suite: focal\nComponents: main\n".getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put("/dists/focal/main/binary-amd64/Packages",
                "Package: remote\nVersion: 3.0\n\n".getBytes(StandardCharsets.UTF_8));

        // These first reads fetch Release, Packages and the .deb from upstream, one hit each.
        assertEquals("Suite: focal\nComponents: main\n", program.get("deb-remote/dists/focal/Release").text);
        assertTrue(program.get("deb-remote/dists/focal/main/binary-amd64/Packages").text.contains("Package: remote"));
        assertArrayEquals(remote, program.get("deb-remote/pool/main/r/remote/remote_3.0_amd64.deb").bytes);

        // the upstream index changes and drops the package: the index files are fetched again, the package is not
        upstream.hosted.put("/dists/focal/Release", "Suite: focal\nComponents: contrib\n".getBytes(StandardCharsets.UTF_8));
        // With the .deb gone upstream, a successful second read can only come from the remote's
        // cache.
        upstream.hosted.remove("/pool/main/r/remote/remote_3.0_amd64.deb");
        assertEquals("Suite: focal\nComponents: contrib\n", program.get("deb-remote/dists/focal/Release").text);
        assertArrayEquals(remote, program.get("deb-remote/pool/main/r/remote/remote_3.0_amd64.deb").bytes);
        // Release was fetched once for each read, while the .deb was fetched once in all.
        assertEquals(2, upstream.hits.get("/dists/focal/Release").get());
        assertEquals(1, upstream.hits.get("/pool/main/r/remote/remote_3.0_amd64.deb").get());
    }

    @Test
    void recalculatesTheWholeIndexSignedWithThePassphraseGiven() throws Exception {
        // Unlike storeKeys, no passphrase is saved here, so the indexes calculated at deploy time
        // stay unsigned.
        GpgKeys keys = new GpgKeys("secret");
        GpgKeyStore keyStore = context.getBean(GpgKeyStore.class);
        keyStore.savePublicKey(keys.publicKey);
        keyStore.savePrivateKey(keys.privateKey);
        deploy("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb" + COORDINATES, deb("hello", "1.0", "amd64", null));
        // A second distribution, component and architecture, so the recalculation has to cover two
        // dists folders.
        deploy("deb-local", "pool/stable/w/world/world_2.0_all.deb;deb.distribution=bookworm;deb.component=stable"
                + ";deb.architecture=i386", deb("world", "2.0", "all", null));
        await("deb-local/dists/bookworm/stable/binary-i386/Packages", text -> text.contains("Package: world"));
        // Both deploy-time indexes are awaited before the delete, so that a calculation still
        // running cannot rewrite dists after it.
        await("deb-local/dists/focal/Release", text -> text.contains("main/binary-amd64/Packages"));
        // no passphrase saved: the index the deploy calculated is not signed
        assertEquals(404, program.get("deb-local/dists/focal/InRelease").status);
        // With dists deleted only the pool remains, so everything checked below comes from
        // recalculateAll.
        assertEquals(204, program.call("DELETE", "deb-local/dists", null, "admin").status);

        // Rebuilds every distribution of deb-local from its packages and signs with the passphrase
        // given in the call.
        addon().recalculateAll(local("deb-local"), "secret", false);

        for (String distribution : new String[]{"focal", "bookworm"}) {
            Answer release = program.get("deb-local/dists/" + distribution + "/Release");
            assertEquals(200, release.status, distribution);
            // The detached Release.gpg is verified against the Release bytes exactly as served.
            assertTrue(GpgSigner.verifyFile(keys.publicKey, program.get("deb-local/dists/" + distribution
                    + "/Release.gpg").text, new ByteArrayInputStream(release.bytes)), distribution);
        }
        assertTrue(program.get("deb-local/dists/focal/main/binary-amd64/Packages").text.contains("Package: hello"));
        assertTrue(program.get("deb-local/dists/bookworm/stable/binary-i386/Packages").text.contains("Package: world"));
    }

    @Test
    void showsAPackagesMetadataBehindTheLicenceCheck() throws Exception {
        deploy("deb-local", "pool/main/w/world/world_2.0_all.deb" + COORDINATES, deb("world", "2.0", "all", "hello"));
        await("deb-local/dists/focal/main/binary-amd64/Packages", text -> text.contains("Package: world"));
        org.talleto.repo.RepoPath path = RepoPathFactory.create("deb-local", "pool/main/w/world/world_2.0_all.deb");

        // Every field comes from the control text built by deb(): name, version, architecture,
        // maintainer and the Depends line.
        DebianMetadataInfo info = addon().getDebianMetadataInfo(path);
        assertEquals("world", info.getDebianInfo().getPackageName());
        assertEquals("2.0", info.getDebianInfo().getVersion());
        assertEquals("all", info.getDebianInfo().getArchitecture());
        assertEquals("Test <test@example.com>", info.getDebianInfo().getMaintainer());
        // The single Depends entry, hello (>= 1.0), comes back as a one-element list.
        assertEquals(List.of("hello (>= 1.0)"), info.getDebianDependencies());
        // no licence: the add-on the core reaches is the default one, which reads nothing
        assertNull(context.getBean(AddonsManager.class).addonByType(DebianAddon.class).getDebianMetadataInfo(path));
        // a path with no package
        assertNull(addon().getDebianMetadataInfo(RepoPathFactory.create("deb-local", "pool/none.deb"))
                .getDebianInfo());
    }

    @Test
    void showsTheAptSetUpOfARepository() {
        List<String> snippets = new ArrayList<>();
        // The panels are built inside the request cycle that WicketRequest.run sets up.
        WicketRequest.run(context, () -> {
            snippets.add(snippet(new DebianDistributionManagementPanel("local",
                    RepoPathFactory.create("deb-local", ""))));
            snippets.add(snippet(new DebianDistributionManagementPanel("cache",
                    RepoPathFactory.create("deb-remote-cache", "pool/"))));
        });
        // A local's snippet imports the server key with apt-key and adds a source line for the
        // repository URL under the request's context path.
        assertTrue(snippets.get(0).contains("curl api/gpg/key/public | sudo apt-key add -"), snippets.get(0));
        assertTrue(snippets.get(0).contains("'deb http://localhost/context/deb-local <your-distribution> <component>'"),
                snippets.get(0));
        // a remote's cache: the remote repository, and no key of the server to add
        assertTrue(snippets.get(1).contains("'deb http://localhost/context/deb-remote/pool <your-distribution> <component>'"),
                snippets.get(1));
        assertFalse(snippets.get(1).contains("apt-key"), snippets.get(1));
    }

    @Test
    void rendersTheAptSetUpOfALocal() {
        // destroy sits in finally so the tester is released even when an assertion fails.
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new DebianDistributionManagementPanel("dist",
                    RepoPathFactory.create("deb-local", "")));
            String page = tester.getLastResponseAsString();
            // In the rendered page the angle brackets of the placeholder are HTML-escaped.
            assertTrue(page.contains("href=\"api/gpg/key/public\"")
                    && page.contains("curl api/gpg/key/public | sudo apt-key add -")
                    && page.contains("deb http://localhost/context/deb-local &lt;your-distribution&gt;"), page);
        } finally {
            tester.destroy();
        }
    }

    @Test
    void uploadsThePrivateKeyOnTheSigningKeyPanel() throws Exception {
        // Only the public key is stored up front; the private key arrives through the panel.
        GpgKeys keys = new GpgKeys("secret");
        GpgKeyStore keyStore = context.getBean(GpgKeyStore.class);
        keyStore.savePublicKey(keys.publicKey);
        File privateKey = work.resolve("private.asc").toFile();
        Files.writeString(privateKey.toPath(), keys.privateKey);
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new GpgKeyStorePanel("gpg"));
            tester.assertLabel("gpg:publicKeyUpload:pgpPublicKeyForm:formTitle", "Public Key");
            tester.assertLabel("gpg:privateKeyUpload:pgpPublicKeyForm:publicKeyStatus", "No private key installed");
            assertTrue(tester.getLastResponseAsString().contains("Public key is installed"));

            // Both upload forms have the id pgpPublicKeyForm and differ only by parent,
            // privateKeyUpload or publicKeyUpload.
            FormTester upload = tester.newFormTester("gpg:privateKeyUpload:pgpPublicKeyForm");
            upload.setFile("file", new org.apache.wicket.util.file.File(privateKey), "text/plain");
            upload.submit();
            assertTrue(keyStore.hasPrivateKey());
            // verify("secret") confirms the uploaded private key opens with the passphrase it was
            // made with.
            assertTrue(keyStore.verify("secret"));
            tester.assertInfoMessages("New key was saved");
            tester.assertLabel("gpg:privateKeyUpload:pgpPublicKeyForm:publicKeyStatus", "Private key installed");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void refusesAPublicKeyThatIsNoKeyOnTheSigningKeyPanel() throws Exception {
        File notAKey = work.resolve("public.asc").toFile();
        Files.writeString(notAKey.toPath(), "not a key\n");
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new GpgKeyStorePanel("gpg"));
            FormTester upload = tester.newFormTester("gpg:publicKeyUpload:pgpPublicKeyForm");
            upload.setFile("file", new org.apache.wicket.util.file.File(notAKey), "text/plain");
            upload.submit();
            // A file that is no key yields an error message and no info message, and the store
            // still has no public key.
            tester.assertErrorMessages("Failed to upload new GPG key file");
            tester.assertNoInfoMessage();
            assertFalse(context.getBean(GpgKeyStore.class).hasPublicKey());
            tester.assertLabel("gpg:publicKeyUpload:pgpPublicKeyForm:publicKeyStatus", "No public key installed");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void aDebWithoutItsDistributionIsKeptButNotIndexed() throws Exception {
        // There is no deb.distribution parameter, so the package is stored but has no distribution
        // to be indexed under.
        deploy("deb-local", "pool/main/l/lost/lost_1.0_amd64.deb;deb.component=main;deb.architecture=amd64",
                deb("lost", "1.0", "amd64", null));
        deploy("deb-local", "pool/main/h/hello/hello_1.0_amd64.deb" + COORDINATES, deb("hello", "1.0", "amd64", null));

        String packages = await("deb-local/dists/focal/main/binary-amd64/Packages",
                text -> text.contains("Package: hello"));
        assertFalse(packages.contains("lost"), packages);
        assertEquals(200, program.get("deb-local/pool/main/l/lost/lost_1.0_amd64.deb").status);
        // Only focal appears under dists, so the unplaced package created no distribution folder.
        assertArrayEquals(new String[]{"focal"}, new File(home, "data/repositories/deb-local/dists").list());
    }

    @Test
    void refusesAVirtualOverATrivialLayoutLocal() {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor edited = configService.getMutableDescriptor();
        Map<String, LocalRepoDescriptor> locals = new LinkedHashMap<>(edited.getLocalRepositoriesMap());
        // A bare descriptor with only key, type and the trivial layout flag replaces deb-local in
        // a copy of the locals map.
        LocalRepoDescriptor trivial = new LocalRepoDescriptor();
        trivial.setKey("deb-local");
        trivial.setType(locals.get("deb-local").getType());
        trivial.setDebianTrivialLayout(true);
        locals.put("deb-local", trivial);
        edited.setLocalRepositoriesMap(locals);

        // The virtual deb contains deb-local, so saving the edited descriptor is refused with this
        // message.
        ConfigurationException refused = assertThrows(ConfigurationException.class,
                () -> configService.saveEditedDescriptorAndReload(edited));
        assertEquals("Debian virtual repository:deb cannot contain debian local repository with trivial layout.",
                refused.getMessage());
        // After the refusal the live configuration still has deb-local without the trivial layout.
        assertFalse(local("deb-local").isDebianTrivialLayout());
    }

    private static String snippet(Component panel) {
        // The model object of the panel's configureApt child is the apt set-up text the tests
        // search.
        return String.valueOf(((MarkupContainer) panel).get("configureApt").getDefaultModelObject());
    }

    private DebianAddonImpl addon() {
        // The implementation bean itself, taken from the context rather than through
        // AddonsManager.addonByType.
        return context.getBean(DebianAddonImpl.class);
    }

    private LocalRepoDescriptor local(String key) {
        return context.getBean(InternalRepositoryService.class).localRepoDescriptorByKey(key);
    }

    private void deploy(String repoKey, String path, byte[] deb) throws IOException {
        // A PUT as admin with the Debian package content type; any status other than 201 fails the
        // test.
        assertEquals(201, program.send("PUT", repoKey + "/" + path, deb, "admin",
                "Content-Type: application/vnd.debian.binary-package").status);
    }

    /**
     * The text at the path once it passes the check (the index is calculated after the deploy returns).
     */
    private String await(String path, Predicate<String> check) throws Exception {
        Answer answer = program.get(path);
        // Up to 100 tries 100 ms apart, about ten seconds; the assertion after the loop then
        // reports the last status and text.
        for (int i = 0; i < 100 && !(answer.status == 200 && check.test(answer.text)); i++) {
            Thread.sleep(100);
            answer = program.get(path);
        }
        assertTrue(answer.status == 200 && check.test(answer.text), path + ": " + answer.status + " " + answer.text);
        return answer.text;
    }

    /**
     * The Release of the distribution folder once it passes the check and its Release.gpg verifies it with the public
     * key (the deploys' calculations may still be writing them).
     */
    private String awaitSigned(String folder, String publicKey, Predicate<String> check) throws Exception {
        // Both files are re-read on each round, because a calculation may rewrite Release between
        // its read and the signature check.
        for (int i = 0; i < 100; i++) {
            Answer release = program.get(folder + "Release");
            Answer signature = program.get(folder + "Release.gpg");
            if (release.status == 200 && check.test(release.text) && signature.status == 200
                    && GpgSigner.verifyFile(publicKey, signature.text, new ByteArrayInputStream(release.bytes))) {
                return release.text;
            }
            Thread.sleep(100);
        }
        // fail throws; its generic return type lets it stand as the method's result.
        return fail(folder + "Release is not the one expected, signed with the key");
    }

    /**
     * A key pair made for the test, stored in the program's key store with its passphrase ("secret").
     */
    private GpgKeys storeKeys() throws Exception {
        GpgKeys keys = new GpgKeys("secret");
        GpgKeyStore keyStore = context.getBean(GpgKeyStore.class);
        keyStore.savePublicKey(keys.publicKey);
        keyStore.savePrivateKey(keys.privateKey);
        // A saved passphrase is what lets deploy-time calculations sign without one being passed
        // in.
        keyStore.savePassPhrase("secret");
        return keys;
    }

    /**
     * The folder of apt's state and settings for the repository, its index signed by the key given.
     */
    private Path aptRoot(String repoKey, String publicKey) throws IOException {
        // Every path apt uses lies under this root, which apt() passes as Dir, so the host's apt
        // state is never read or written.
        Path root = work.resolve("apt");
        Path key = Files.writeString(work.resolve("server.asc"), publicKey);
        Files.createDirectories(root.resolve("etc/apt/preferences.d"));
        Files.createDirectories(root.resolve("etc/apt/sources.list.d"));
        Files.createDirectories(root.resolve("var/lib/apt/lists/partial"));
        Files.createDirectories(root.resolve("var/cache/apt/archives/partial"));
        Files.createDirectories(root.resolve("var/lib/dpkg"));
        // An empty dpkg status makes apt treat nothing as installed, so an install has to fetch
        // every dependency.
        Files.writeString(root.resolve("var/lib/dpkg/status"), "");
        Files.writeString(root.resolve("etc/apt/sources.list"),
                "deb [signed-by=" + key + "] " + program.url(repoKey) + " focal main\n");
        return root;
    }

    private String apt(Path root, String... command) throws Exception {
        // Dir and Dir::State::status keep apt inside the root, NoLocking skips lock files, the
        // sandbox user stays root instead of dropping privileges, and the architecture is fixed to
        // amd64 so binary-amd64 indexes are used on any host.
        List<String> line = new ArrayList<>(List.of("apt-get", "-o", "Dir=" + root,
                "-o", "Dir::State::status=" + root.resolve("var/lib/dpkg/status"), "-o", "Debug::NoLocking=1",
                "-o", "APT::Sandbox::User=root", "-o", "APT::Architecture=amd64",
                "-o", "APT::Architectures=amd64"));
        line.addAll(List.of(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        // A run longer than 60 seconds fails; stderr is merged into stdout so the assertion
        // message carries all output.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), String.join(" ", line));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /**
     * A .deb as dpkg-deb builds it (debian-binary, control.tar.gz, data.tar.gz), its entries with fixed times.
     */
    private static byte[] deb(String name, String version, String architecture, String dependsOn)
            throws IOException {
        // When a dependency is given, the Depends line asks for at least version 1.0 of it.
        String control = "Package: " + name + "\nVersion: " + version + "\nSection: misc\nPriority: optional\n"
                + "Architecture: " + architecture + "\nMaintainer: Test <test@example.com>\n"
                + (dependsOn != null ? "Depends: " + dependsOn + " (>= 1.0)\n" : "")
                + "Description: the " + name + " package\n made by the Debian jobs test.\n";
        // TestArchives.dpkg packs the control text with a single README file holding the name and
        // version.
        return TestArchives.dpkg(control, "./usr/share/doc/" + name + "/README", name + " " + version + "\n");
    }

    private static byte[] gz(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream before toByteArray writes the gzip trailer; without it the bytes
        // would be truncated.
        try (GzipCompressorOutputStream gz = new GzipCompressorOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
