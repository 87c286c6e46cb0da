/*
 * Boots the whole program for each test with an empty temporary home and a local upstream server.
 * That server hosts a two-entry PACKAGES file and one source package, and the remote repository
 * fetches from it. Each test drives uploads, deploys and reads over HTTP through RunningProgram.
 * Indexing, reindex, merging and eviction are called directly on CranAddonImpl, and the results
 * are read back over HTTP or through InternalRepositoryService. Helpers build gzipped tar sources
 * and zip binaries at a fixed entry time, list stored files, wrap stored files as StoredItems,
 * parse PACKAGES text into "name version" entries and poll until asynchronous indexing settles.
 */
package org.talleto.addon.cran;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.cran.expirable.CranIndexChecker;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.StoredItem;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CRAN jobs as the program serves them: uploads at /api/cran/<repo>/sources|binaries, packages and PACKAGES at
 * the repositories' own paths (/api/<repo>/src/contrib/...), a CRAN mirror that the test serves on 127.0.0.1 behind
 * the remote. Index upkeep, reindex and the virtual's merged PACKAGES sit behind the licence check (the core reaches
 * them through addonByType), so the tests run them on CranAddonImpl taken from the context, as the storage
 * interceptor would hand it the stored files.
 */
class CranJobsTest {

    /**
     * Passed to send as the request's content type header for every upload and deploy.
     */
    private static final String BINARY = "Content-Type: application/octet-stream";

    /**
     * JUnit makes a new directory for each test, and it becomes the program's home, so every test
     * starts with empty storage.
     */
    @TempDir
    File home;

    private UpstreamServer mirror;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositories;
    private CranAddonImpl cran;

    @BeforeEach
    void start() throws Exception {
        // The mirror must exist before the settings are built, because its url goes into
        // repo.cran-remote.url.
        mirror = UpstreamServer.byUri();
        mirror.hosted.put("/src/contrib/PACKAGES", ("Package: hello\nVersion: 0.9\nLicense: MIT\n\n"
                + "Package: remote\nVersion: 2.0\nDepends: R (>= 3.0.0)\nLicense: GPL-3\n").getBytes(StandardCharsets.UTF_8));
        // Only the remote package's archive is hosted; hello 0.9 appears in the mirror's index but
        // has no file behind it.
        mirror.hosted.put("/src/contrib/remote_2.0.tar.gz", source("remote", "2.0", ""));
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.cran-remote.url", mirror.url());
        // A cache period of zero makes the remote fetch PACKAGES again on every request, which is
        // why the remote test expects two hits on it after two reads.
        settings.setProperty("repo.cran-remote.retrievalCachePeriodSecs", "0");
        // Paths given to get, send and call are relative to the "/api/" prefix set here.
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
        repositories = context.getBean(InternalRepositoryService.class);
        cran = context.getBean(CranAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        // The program is closed before the mirror it may still be fetching from.
        program.close();
        mirror.close();
    }

    @Test
    void uploadedSourcePackagesGoUnderSrcContribWithTheirPackagesIndex() throws Exception {
        byte[] hello10 = source("hello", "1.0.0", "");
        byte[] hello11 = source("hello", "1.1.0", "");
        byte[] greet = source("greet", "0.2.1", ", hello");
        assertEquals(201, upload("cran-local", hello10).status);
        assertEquals(201, upload("cran-local", greet).status);
        // the virtual deploys into its default deployment repository
        assertEquals(201, upload("cran-virtual", hello11).status);
        // Uploads land in .temp/src/contrib under generated names, including the one sent through
        // the virtual, so three files are expected there.
        List<String> uploaded = stored("cran-local", ".temp/src/contrib");
        assertEquals(3, uploaded.size());
        // the storage events reached the add-on manager, whose default add-on (no licence) indexes nothing
        assertEquals(404, program.get("cran-local/src/contrib/PACKAGES").status);

        // Each temp file is handed over as a storage event would hand it. Indexing finishes
        // asynchronously, so the index is polled until both greet and the newer hello appear.
        uploaded.forEach(path -> cran.addCranPackage(item("cran-local", path)));
        String packages = awaitPackages("cran-local/src/contrib/PACKAGES",
                text -> text.contains("Version: 1.1.0") && text.contains("Package: greet"));
        // Stanzas are sorted by name with CRLF line endings, and each holds only Package, Version,
        // Depends, Suggests, License and NeedsCompilation. Title, Description, Author and
        // Maintainer are dropped, and hello appears only at 1.1.0.
        assertEquals("Package: greet\r\nVersion: 0.2.1\r\nDepends: R (>= 3.0.0), hello\r\nSuggests: testthat\r\n"
                + "License: MIT\r\nNeedsCompilation: no\r\n\r\n"
                + "Package: hello\r\nVersion: 1.1.0\r\nDepends: R (>= 3.0.0)\r\nSuggests: testthat\r\n"
                + "License: MIT\r\nNeedsCompilation: no\r\n\r\n", packages);
        // each package is named by its DESCRIPTION; the older hello goes to the Archive
        await(() -> stored("cran-local", ".temp/src/contrib").isEmpty()
                && repositories.exists(RepoPathFactory.create("cran-local", "src/contrib/Archive/hello/1.0.0/hello_1.0.0.tar.gz")));
        // Byte comparison shows each moved package is served exactly as uploaded.
        assertArrayEquals(hello11, program.get("cran-local/src/contrib/hello_1.1.0.tar.gz").bytes);
        assertArrayEquals(greet, program.get("cran-local/src/contrib/greet_0.2.1.tar.gz").bytes);
        assertArrayEquals(hello10, program.get("cran-local/src/contrib/Archive/hello/1.0.0/hello_1.0.0.tar.gz").bytes);
        // Fully qualified because java.util.Properties is imported for the settings.
        org.talleto.md.Properties properties = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("cran-local", "src/contrib/greet_0.2.1.tar.gz"));
        assertEquals("greet", properties.getFirst("cran.name"));
        assertEquals("0.2.1", properties.getFirst("cran.version"));
        assertEquals("The greet Package", properties.getFirst("cran.title"));
        // The Depends value "R (>= 3.0.0), hello" is split at the comma into two property values.
        assertEquals(List.of("R (>= 3.0.0)", "hello"), List.copyOf(properties.get("cran.dependencies")));

        // a deleted package leaves the index
        StoredItem deleted = item("cran-local", "src/contrib/greet_0.2.1.tar.gz");
        // The item was built before this DELETE, while its file info and properties could still be
        // read.
        assertEquals(204, program.call("DELETE", "cran-local/src/contrib/greet_0.2.1.tar.gz", null, "admin").status);
        cran.removeCranPackage(deleted);
        awaitPackages("cran-local/src/contrib/PACKAGES", text -> !text.contains("greet"));
    }

    @Test
    void reindexRebuildsTheSourceAndBinaryIndexes() throws Exception {
        deploy("cran-local2", "src/contrib/alpha_1.0.tar.gz", source("alpha", "1.0", ""));
        deploy("cran-local2", "src/contrib/beta_2.0-1.tar.gz", source("beta", "2.0-1", ""));
        // A file that is not a package sits beside the two packages the reindex must pick up.
        deploy("cran-local2", "src/contrib/notes.txt", "not a package".getBytes(StandardCharsets.UTF_8));
        // The query chooses the folder: distribution windows and rVersion 4.0 put the upload under
        // .temp/bin/windows/contrib/4.0.
        assertEquals(201, program.send("POST", "cran/cran-local2/binaries?distribution=windows&rVersion=4.0",
                windowsBinary("alpha", "1.0"), "admin", BINARY).status);
        assertEquals(1, stored("cran-local2", ".temp/bin/windows/contrib/4.0").size());
        deploy("cran-local2", "bin/windows/contrib/4.0/gamma_3.0.zip", windowsBinary("gamma", "3.0"));

        // The PACKAGES files are read right after this call without polling, so the test relies on
        // them being written by the time it returns.
        cran.reindexRepo("cran-local2", false);
        String sources = program.get("cran-local2/src/contrib/PACKAGES").text;
        // alpha sorts before beta, and the version "2.0-1" keeps its dash as written.
        assertTrue(sources.startsWith("Package: alpha\r\nVersion: 1.0\r\n"), sources);
        assertTrue(sources.contains("Package: beta\r\nVersion: 2.0-1\r\n"), sources);
        // the uploaded binary waits in .temp until its storage event; the one stored in place is indexed
        String binaries = program.get("cran-local2/bin/windows/contrib/4.0/PACKAGES").text;
        assertEquals("Package: gamma\r\nVersion: 3.0\r\nDepends: R (>= 3.0.0)\r\nSuggests: testthat\r\n"
                + "License: MIT\r\nNeedsCompilation: no\r\n\r\n", binaries);
        // Once the temp binary is handed over, alpha joins gamma in the binary index and is stored
        // as alpha_1.0.zip.
        cran.addCranPackage(item("cran-local2", stored("cran-local2", ".temp/bin/windows/contrib/4.0").get(0)));
        awaitPackages("cran-local2/bin/windows/contrib/4.0/PACKAGES", text -> text.contains("Package: alpha"));
        assertEquals(200, program.get("cran-local2/bin/windows/contrib/4.0/alpha_1.0.zip").status);

        // the REST route checks the repository and the MANAGE permission, then asks the add-on manager
        assertEquals(200, program.call("POST", "cran/reindex/cran-local2", "", "admin").status);
        // The async form answers 200 as well.
        assertEquals(200, program.call("POST", "cran/reindex/cran-local2?async=1", "", "admin").status);
        Answer deployer = program.call("POST", "cran/reindex/cran-local2", "", "deployer");
        // The deployer can upload but lacks MANAGE, so reindex is refused with 403.
        assertEquals(403, deployer.status, deployer.text);
        Answer virtual = program.call("POST", "cran/reindex/cran-virtual", "", "admin");
        assertEquals(400, virtual.status);
        assertTrue(virtual.text.contains("only be performed on local repositories"), virtual.text);
        // An unknown repository key gives 404 rather than 400.
        assertEquals(404, program.call("POST", "cran/reindex/nothing", "", "admin").status);
    }

    @Test
    void theVirtualMergesThePackagesOfTheMembersTheCallerCanRead() throws Exception {
        upload("cran-local", source("hello", "1.1.0", ""));
        deploy("cran-local2", "src/contrib/hello_1.0.0.tar.gz", source("hello", "1.0.0", ""));
        deploy("cran-local2", "src/contrib/alpha_1.0.tar.gz", source("alpha", "1.0", ""));
        // The single uploaded temp file is indexed; cran-local2 is indexed by its reindex on the
        // next line.
        cran.addCranPackage(item("cran-local", stored("cran-local", ".temp/src/contrib").get(0)));
        cran.reindexRepo("cran-local2", false);
        // The merge reads the members' own indexes, so it must wait for the asynchronous
        // cran-local index.
        awaitPackages("cran-local/src/contrib/PACKAGES", text -> text.contains("hello"));

        RepoPath requested = RepoPathFactory.create("cran-virtual", "src/contrib/PACKAGES");
        RepoPath cached = cran.getPackagesCachePath("cran-virtual", requested);
        // The cache path is .packages/src/contrib/, then a possibly negative integer, then
        // -PACKAGES.
        assertTrue(cached.getPath().matches("\\.packages/src/contrib/-?\\d+-PACKAGES"), cached.getPath());
        // The merged index is written to the cache path and then read back from storage.
        cran.calculateVirtualCranMetadata(cached);
        String merged = read(cached);
        // the newest version of each name, whichever member holds it; the mirror's own PACKAGES included
        assertEquals(List.of("alpha 1.0", "hello 1.1.0", "remote 2.0"), entries(merged));

        // a member's new index evicts the virtual's merged files
        cran.invokeCranVirtualMetadataEviction(repositories.localRepoDescriptorByKey("cran-local2"),
                RepoPathFactory.create("cran-local2", "src/contrib/alpha_1.0.tar.gz"));
        assertFalse(repositories.exists(cached));
        // the core asks the virtual interceptor, which asks the add-on manager: unlicensed, nothing is merged and
        // the first member holding a PACKAGES answers; only PACKAGES is computed, not its other forms
        assertEquals(List.of("hello 1.1.0"), entries(program.get("cran-virtual/src/contrib/PACKAGES").text));
        Answer gz = program.get("cran-virtual/src/contrib/PACKAGES.gz");
        assertEquals(404, gz.status);
        assertTrue(gz.text.contains("Packages file format is not supported."), gz.text);
        // Package files still resolve through the virtual to the remote and arrive byte for byte.
        assertArrayEquals(mirror.hosted.get("/src/contrib/remote_2.0.tar.gz"),
                program.get("cran-virtual/src/contrib/remote_2.0.tar.gz").bytes);
    }

    @Test
    void theRemoteFetchesItsPackagesOnceAndItsIndexesAgain() throws Exception {
        // Two identical reads must both succeed; the hit counts below show each one went upstream.
        assertEquals(List.of("hello 0.9", "remote 2.0"), entries(program.get("cran-remote/src/contrib/PACKAGES").text));
        assertEquals(List.of("hello 0.9", "remote 2.0"), entries(program.get("cran-remote/src/contrib/PACKAGES").text));
        byte[] remote = mirror.hosted.get("/src/contrib/remote_2.0.tar.gz");
        assertArrayEquals(remote, program.get("cran-remote/src/contrib/remote_2.0.tar.gz").bytes);
        assertArrayEquals(remote, program.get("cran-remote/src/contrib/remote_2.0.tar.gz").bytes);
        // With a zero cache period PACKAGES is fetched twice, while the archive is fetched once
        // and then served from the cache.
        assertEquals(2, mirror.hits.get("/src/contrib/PACKAGES").get());
        assertEquals(1, mirror.hits.get("/src/contrib/remote_2.0.tar.gz").get());

        CranIndexChecker checker = context.getBean(CranIndexChecker.class);
        // Index files are expirable even under a bin path, package archives are not, and a
        // non-CRAN repository type is not, even for a PACKAGES path.
        assertTrue(checker.isExpirable(RepoType.CRAN, "cran-remote-cache", "bin/macosx/contrib/4.0/PACKAGES.gz"));
        assertFalse(checker.isExpirable(RepoType.CRAN, "cran-remote-cache", "src/contrib/remote_2.0.tar.gz"));
        assertFalse(checker.isExpirable(RepoType.Npm, "npm-remote-cache", "src/contrib/PACKAGES"));
    }

    @Test
    void uploadsThatAreRefused() throws Exception {
        byte[] hello = source("hello", "1.0.0", "");
        // A distribution of ".." is rejected with 400 and a message before anything is stored.
        Answer parent = program.send("POST", "cran/cran-local/binaries?distribution=..&rVersion=4.0", hello,
                "admin", BINARY);
        assertEquals(400, parent.status);
        assertTrue(parent.text.contains("Invalid distribution or R version"), parent.text);
        // A binary upload without rVersion is also a 400.
        assertEquals(400, program.send("POST", "cran/cran-local/binaries?distribution=windows", hello, "admin",
                BINARY).status);
        // A null user sends the request anonymously, which lacks deploy permission.
        Answer anonymous = program.send("POST", "cran/cran-local/sources", hello, null, BINARY);
        assertEquals(403, anonymous.status);
        assertTrue(anonymous.text.contains("You don't have deploy permission to this package"), anonymous.text);
        // A non-CRAN repository and a missing one both give 404; a remote repository, which cannot
        // take uploads, gives 500.
        assertEquals(404, program.send("POST", "cran/npm-local/sources", hello, "admin", BINARY).status);
        assertEquals(404, program.send("POST", "cran/nothing/sources", hello, "admin", BINARY).status);
        assertEquals(500, program.send("POST", "cran/cran-remote/sources", hello, "admin", BINARY).status);
        // None of the refused binary uploads left a file in .temp/bin.
        assertTrue(stored("cran-local", ".temp/bin").isEmpty());
    }

    @Test
    void showsPackageMetadataForTheUi() throws Exception {
        deploy("cran-local", "src/contrib/greet_0.2.1.tar.gz", source("greet", "0.2.1", ", hello"));
        // The UI model comes from the package's top-level DESCRIPTION, not the nested one the
        // archive also holds.
        CranMetadataInfo info = cran.getCranMetadataToUiModel(
                RepoPathFactory.create("cran-local", "src/contrib/greet_0.2.1.tar.gz"));
        assertEquals("greet", info.getCranInfo().getName());
        assertEquals("0.2.1", info.getCranInfo().getVersion());
        assertEquals("Ann Example <ann@example.com>", info.getCranInfo().getMaintainer());
        // The continuation line of the generated Description is joined with one space: "CRAN" +
        // "repository." gives "CRAN repository.".
        assertEquals("Says hello from greet, a package made for trying a CRAN repository.",
                info.getCranInfo().getDescription());
        // "R (>= 3.0.0)" is split into the name "R" and the version "(>= 3.0.0)".
        assertEquals("R", info.getDependencies().get(0).getName());
        assertEquals("(>= 3.0.0)", info.getDependencies().get(0).getVersion());
        assertEquals("hello", info.getDependencies().get(1).getName());
        assertEquals("testthat", info.getSuggests().get(0).getName());
        // A DESCRIPTION with no Imports field yields null, not an empty list.
        assertNull(info.getImports());
        // A path with no stored file yields null.
        assertNull(cran.getCranMetadataToUiModel(RepoPathFactory.create("cran-local", "src/contrib/none_1.0.tar.gz")));
        // an indented line holding a colon continues the field above it
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        // This archive holds only a DESCRIPTION, whose continuation line contains a colon that
        // must not start a new field.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(wrapped))) {
            entry(tar, new TarArchiveEntry("wrap/DESCRIPTION"), "Package: wrap\nVersion: 1.0\nDescription: Reads"
                    + " settings files\n    in the format: key = value.\nLicense: MIT\n");
        }
        deploy("cran-local", "src/contrib/wrap_1.0.tar.gz", wrapped.toByteArray());
        assertEquals("Reads settings files in the format: key = value.", cran.getCranMetadataToUiModel(
                RepoPathFactory.create("cran-local", "src/contrib/wrap_1.0.tar.gz")).getCranInfo().getDescription());

        // A package at the top of src/contrib counts as a source file; the same name under Archive
        // does not.
        assertTrue(cran.isCranSourceFile("src/contrib/greet_0.2.1.tar.gz"));
        assertFalse(cran.isCranSourceFile("src/contrib/Archive/greet/0.2.1/greet_0.2.1.tar.gz"));
        assertTrue(cran.isCranBinaryFile("bin/macosx/contrib/4.0/greet_0.2.1.tgz"));
        assertTrue(cran.isCranTempFile(".temp/src/contrib/0b6f"));
    }

    private Answer upload(String repoKey, byte[] content) throws IOException {
        // Uploads go through the CRAN sources route as admin, which stores them under .temp first.
        return program.send("POST", "cran/" + repoKey + "/sources", content, "admin", BINARY);
    }

    private void deploy(String repoKey, String path, byte[] content) throws IOException {
        // A PUT stores the file at the given path, bypassing .temp. The 201 assertion stops the
        // test at the failing deploy.
        assertEquals(201, program.send("PUT", repoKey + "/" + path, content, "admin", BINARY).status);
    }

    /**
     * The paths of the files directly in the folder, sorted.
     */
    private List<String> stored(String repoKey, String folder) {
        // Only direct children are listed, folders are dropped, and relative paths are sorted so
        // callers can index the list stably.
        return repositories.getChildren(RepoPathFactory.create(repoKey, folder)).stream()
                .filter(child -> !child.isFolder()).map(child -> child.getRelPath()).sorted()
                .collect(Collectors.toList());
    }

    /**
     * A stored file as a storage event hands it over: its info and properties now.
     */
    private StoredItem item(String repoKey, String path) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // The properties are read at call time, so the item reflects what is stored at that
        // moment.
        return new StoredItem(repositories.getFileInfo(repoPath),
                context.getBean(PropertiesService.class).getProperties(repoPath));
    }

    private String read(RepoPath repoPath) throws IOException {
        // The whole file is read as UTF-8, and the stream is closed by the try block.
        try (InputStream in = repositories.getResourceStreamHandle(repoPath).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * "name version" of each entry of a PACKAGES file, in its order.
     */
    private static List<String> entries(String packages) {
        // Stanzas are split on a blank line with either CRLF or LF endings, and blank pieces such
        // as a trailing one are dropped. A missing field shows as "null" in the entry.
        return Arrays.stream(packages.split("\r?\n\r?\n")).filter(stanza -> !stanza.isBlank())
                .map(stanza -> field(stanza, "Package") + " " + field(stanza, "Version")).collect(Collectors.toList());
    }

    private static String field(String stanza, String name) {
        // Takes the first line starting with "Name: " and cuts the name plus two characters, so
        // "Version: 1.0" gives "1.0". Continuation lines are ignored.
        return Arrays.stream(stanza.split("\r?\n")).filter(line -> line.startsWith(name + ": "))
                .map(line -> line.substring(name.length() + 2)).findFirst().orElse(null);
    }

    /**
     * The PACKAGES file, served over HTTP, once it answers and passes the check.
     */
    private String awaitPackages(String path, Predicate<String> check) throws Exception {
        // Keeps the last status and body so the failure message shows what the path answered on
        // the final try.
        String text = null;
        // Up to 100 tries 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            Answer answer = program.get(path);
            if (answer.status == 200 && check.test(answer.text)) {
                return answer.text;
            }
            text = answer.status + " " + answer.text;
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached; it is only there to satisfy the
        // compiler.
        fail(path + ": " + text);
        return null;
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Same budget of 100 tries at 50 ms; the condition is evaluated once more for the final
        // assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A source package as "R CMD build" makes it: name/DESCRIPTION, NAMESPACE and an R file, gzipped tar, at a fixed
     * entry time.
     */
    static byte[] source(String name, String version, String moreDepends) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The tar writes into the gzip stream, and both are closed by the try before the bytes are
        // taken, so the archive is complete.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            files(tar, name, version, moreDepends, TarArchiveEntry::new);
        }
        return bytes.toByteArray();
    }

    /**
     * A Windows binary package: the same files in a zip, at a fixed entry time.
     */
    static byte[] windowsBinary(String name, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is closed before toByteArray so the finished archive is in the buffer.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes)) {
            files(zip, name, version, "", ZipArchiveEntry::new);
        }
        return bytes.toByteArray();
    }

    private static <E extends ArchiveEntry> void files(ArchiveOutputStream<E> out, String name, String version,
            String moreDepends, java.util.function.Function<String, E> entries) throws IOException {
        // moreDepends is appended to Depends, so ", hello" gives "Depends: R (>= 3.0.0), hello".
        // Description spans two lines with an indented continuation.
        String description = "Package: " + name + "\nVersion: " + version + "\nTitle: The " + name + " Package\n"
                + "Description: Says hello from " + name + ", a package made for trying a CRAN\n    repository.\n"
                + "Author: Ann Example\nMaintainer: Ann Example <ann@example.com>\nLicense: MIT\n"
                + "Depends: R (>= 3.0.0)" + moreDepends + "\nSuggests: testthat\nNeedsCompilation: no\n";
        // a DESCRIPTION deeper in the package is not the package's
        entry(out, entries.apply(name + "/inst/extra/DESCRIPTION"), "Package: other\nVersion: 9.9\n");
        // Written after the nested DESCRIPTION, so a reader that took the first DESCRIPTION it met
        // would report other 9.9 instead.
        entry(out, entries.apply(name + "/DESCRIPTION"), description);
        entry(out, entries.apply(name + "/NAMESPACE"), "export(hello)\n");
        entry(out, entries.apply(name + "/R/" + name + ".R"), "hello <- function() \"hello\"\n");
    }

    private static <E extends ArchiveEntry> void entry(ArchiveOutputStream<E> out, E entry, String text)
            throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        // Tar needs the size set before putArchiveEntry, while zip entries take theirs from the
        // data written. Time zero makes equal arguments produce equal bytes.
        if (entry instanceof TarArchiveEntry) {
            ((TarArchiveEntry) entry).setModTime(0);
            ((TarArchiveEntry) entry).setSize(content.length);
        } else {
            ((ZipArchiveEntry) entry).setTime(0);
        }
        // Each entry is opened, written and closed in this order before the next one starts.
        out.putArchiveEntry(entry);
        out.write(content);
        out.closeArchiveEntry();
    }
}
