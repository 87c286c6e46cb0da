package org.talleto.addon.conan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.TestArchives;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Conan jobs as the program serves them (a Conan client's remote URL is /api/conan/<repo>): ping and login, the v1
 * API of a local (upload through the upload URLs, download, search, removal) and the v2 (revisions) API of a local, of
 * the remote over a Conan server that the test serves on 127.0.0.1, and of the virtual over them; the revisions
 * indexes that the storage events keep, reindex, the copy/move rule, the v1-to-v2 migration job, and the recipe and
 * package info of the web UI, which sits behind the licence check and is asked of ConanAddonImpl taken from the
 * context. The recipes and packages are made here, archives with fixed entry times.
 */
class ConanJobsTest {

    private static final String HELLO = "hello/1.0/demo/stable";
    private static final String ZLIB = "zlib/1.2.11/demo/testing";

    @TempDir
    File home;

    private UpstreamServer upstream;
    private RunningProgram program;
    private String bearer;

    @BeforeEach
    void start() throws Exception {
        upstream = UpstreamServer.byUri();
        // a recipe in the v1 layout (no revision folder), stored before the start: the migration job moves it
        File v1 = new File(home, "data/repositories/conan-local2/demo/old/0.1/stable/export/conanfile.py");
        v1.getParentFile().mkdirs();
        java.nio.file.Files.write(v1.toPath(), recipe("old", "0.1", "MIT").get("conanfile.py"));
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.conan-remote.url", upstream.url());
        program = new RunningProgram(settings, "/");
        Answer token = program.get("api/conan/conan-local/v1/users/authenticate");
        assertEquals(401, token.status);
        token = program.call("GET", "api/conan/conan-local/v1/users/authenticate", null, "deployer");
        assertEquals(200, token.status);
        bearer = "Bearer " + token.text;
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @Test
    void pingAnswersWithTheServerHeadersAndTheTokenLogsIn() throws Exception {
        Answer ping = program.call("GET", "api/conan/conan-local/v1/ping", null, null, "X-Conan-Client-Version: 1.66.0");
        assertEquals(200, ping.status);
        assertEquals("complex_search,revisions", ping.header("X-Conan-Server-Capabilities"));
        assertEquals("1.66.0", ping.header("X-Conan-Client-Version"));
        assertEquals(200, program.call("GET", "api/conan/conan-local/v1/users/check_credentials", null, bearer).status);
        Answer v2 = program.call("GET", "api/conan/conan-virtual/v2/users/authenticate", null, "deployer");
        assertEquals(200, program.call("GET", "api/conan/conan-virtual/v2/users/check_credentials", null,
                "Bearer " + v2.text).status);
        // a wrong password is refused before any Conan call
        assertEquals(401, program.call("GET", "api/conan/conan-local/v1/users/authenticate", null, null,
                "Authorization: Basic ZGVwbG95ZXI6d3Jvbmc=").status);
    }

    @Test
    void uploadedRecipesAndPackagesAreServedSearchedAndRemoved() throws Exception {
        Map<String, byte[]> helloRecipe = recipe("hello", "1.0", "MIT");
        Map<String, byte[]> helloPackage = binary("Linux", "hello");
        upload("conan-local", HELLO, "", helloRecipe);
        upload("conan-local", HELLO, "/packages/pid1", helloPackage);
        upload("conan-local", ZLIB, "", recipe("zlib", "1.2.11", "Zlib"));
        upload("conan-local", ZLIB, "/packages/pid2", binary("Windows", "zlib"));
        upload("conan-local", ZLIB, "/packages/pid3", binary("Linux", "zlib"));
        awaitStatus(200, "conan-local/demo/hello/1.0/stable/0/package/pid1/index.json");
        awaitStatus(200, "conan-local/demo/zlib/1.2.11/testing/0/package/pid3/index.json");

        // the snapshot lists the latest revision's files with their MD5, the download URLs lead to them
        Answer snapshot = program.call("GET", "api/conan/conan-local/v1/conans/" + HELLO, null, bearer);
        assertEquals(200, snapshot.status);
        assertTrue(snapshot.text.contains("\"conanfile.py\":\"" + md5(helloRecipe.get("conanfile.py")) + "\""), snapshot.text);
        Answer urls = program.call("GET", "api/conan/conan-local/v1/conans/" + HELLO + "/packages/pid1/download_urls", null, bearer);
        String tgz = url(urls.text, "conan_package.tgz");
        assertEquals(program.url("api/conan/conan-local/v1/files/demo/hello/1.0/stable/0/package/pid1/0/conan_package.tgz"), tgz);
        assertArrayEquals(helloPackage.get("conan_package.tgz"),
                program.call("GET", tgz.substring(program.url("").length()), null, bearer).bytes);

        // a checksum deploy stores a file the repository holds by its SHA-1, without its content
        String copy = "api/conan/conan-local/v1/files/demo/zlib/1.2.11/testing/0/package/pid4/0/conan_package.tgz";
        assertEquals(201, program.send("PUT", copy, new byte[0], bearer, "X-Checksum-Deploy: true",
                "X-Checksum-Sha1: " + digest("SHA-1", helloPackage.get("conan_package.tgz"))).status);
        assertArrayEquals(helloPackage.get("conan_package.tgz"), program.call("GET", copy, null, bearer).bytes);
        assertEquals(404, program.send("PUT", copy, new byte[0], bearer, "X-Checksum-Deploy: true",
                "X-Checksum-Sha1: 0000000000000000000000000000000000000000").status);

        assertEquals("{\"results\":[\"hello/1.0@demo/stable\",\"zlib/1.2.11@demo/testing\"]}",
                program.call("GET", "api/conan/conan-local/v1/conans/search", null, bearer).text);
        assertEquals("{\"results\":[\"zlib/1.2.11@demo/testing\"]}",
                program.call("GET", "api/conan/conan-local/v1/conans/search?q=license%3DZlib", null, bearer).text);
        String linux = program.call("GET", "api/conan/conan-local/v1/conans/" + ZLIB + "/search?q=os%3DLinux", null, bearer).text;
        assertTrue(linux.startsWith("{\"pid3\":{") && linux.contains("\"recipe_hash\":\"hashzlib\""), linux);
        assertFalse(linux.contains("pid2"), linux);

        assertEquals(200, program.call("POST", "api/conan/conan-local/v1/conans/" + ZLIB + "/packages/delete",
                "{\"package_ids\":[\"pid2\"]}", bearer).status);
        assertEquals(404, program.call("GET", "api/conan/conan-local/v1/conans/" + ZLIB + "/packages/pid2", null, bearer).status);
        assertEquals(200, program.call("GET", "api/conan/conan-local/v1/conans/" + ZLIB + "/packages/pid3", null, bearer).status);
        assertEquals(200, program.call("DELETE", "api/conan/conan-local/v1/conans/" + ZLIB, null, bearer).status);
        assertEquals(404, program.call("GET", "api/conan/conan-local/v1/conans/" + ZLIB, null, bearer).status);
        assertEquals("{\"results\":[\"hello/1.0@demo/stable\"]}",
                program.call("GET", "api/conan/conan-local/v1/conans/search", null, bearer).text);
    }

    @Test
    void eachRevisionIsIndexedAboveItAndLeavesTheIndexWhenDeleted() throws Exception {
        upload("conan-local2", HELLO, "", recipe("hello", "1.0", "MIT"));
        upload("conan-local2", HELLO, "/packages/pid1", binary("Linux", "hello"));
        awaitStatus(200, "conan-local2/demo/hello/1.0/stable/0/package/pid1/index.json");
        String recipes = program.get("conan-local2/demo/hello/1.0/stable/index.json").text;
        assertTrue(recipes.contains("\"reference\" : \"hello/1.0@demo/stable\"") && recipes.contains("\"revision\" : \"0\""), recipes);
        String packages = program.get("conan-local2/demo/hello/1.0/stable/0/package/pid1/index.json").text;
        assertTrue(packages.contains("\"packageReference\" : \"hello/1.0@demo/stable#0:pid1\""), packages);
        // the manifest URL of the latest revision
        assertTrue(program.call("GET", "api/conan/conan-local2/v1/conans/" + HELLO + "/digest", null, bearer).text
                .endsWith("/v1/files/demo/hello/1.0/stable/0/export/conanmanifest.txt\"}"));

        assertEquals(200, program.call("POST", "api/conan/conan-local2/v1/conans/" + HELLO + "/packages/delete",
                "{\"package_ids\":[\"pid1\"]}", bearer).status);
        // the package's folder went with it; the recipe's index keeps its revision
        assertEquals(404, program.get("conan-local2/demo/hello/1.0/stable/0/package/pid1/index.json").status);
        assertEquals(200, program.get("conan-local2/demo/hello/1.0/stable/index.json").status);

        // a reindex rebuilds the indexes from the timestamp files
        upload("conan-local2", HELLO, "/packages/pid2", binary("Windows", "hello"));
        awaitStatus(200, "conan-local2/demo/hello/1.0/stable/0/package/pid2/index.json");
        InternalRepositoryService repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
        repositories.undeploy(RepoPathFactory.create("conan-local2", "demo/hello/1.0/stable/index.json"));
        repositories.undeploy(RepoPathFactory.create("conan-local2", "demo/hello/1.0/stable/0/package/pid2/index.json"));
        program.boot().getContext().getBean(ConanService.class).reindexRepoAsync("conan-local2");
        awaitStatus(200, "conan-local2/demo/hello/1.0/stable/0/package/pid2/index.json");
        awaitStatus(200, "conan-local2/demo/hello/1.0/stable/index.json");
        assertTrue(program.get("conan-local2/demo/hello/1.0/stable/index.json").text.contains("\"revision\" : \"0\""));

        assertEquals(200, program.call("DELETE", "api/conan/conan-local2/v1/conans/" + HELLO, null, bearer).status);
        assertEquals(404, program.get("conan-local2/demo/hello/1.0/stable/index.json").status);
    }

    @Test
    void revisionsAreUploadedListedServedAndRemovedWithTheV2Api() throws Exception {
        String recipe = "api/conan/conan-local/v2/conans/" + HELLO;
        Map<String, byte[]> first = recipe("hello", "1.0", "MIT");
        Map<String, byte[]> second = recipe("hello", "1.0", "BSD");
        Map<String, byte[]> linux = binary("Linux", "hello");
        putAll(recipe + "/revisions/r1/files/", first);
        putAll(recipe + "/revisions/r1/packages/pid1/revisions/p1/files/", linux);
        awaitStatus(200, "conan-local/demo/hello/1.0/stable/r1/package/pid1/index.json");
        putAll(recipe + "/revisions/r2/files/", second);
        await(() -> get(recipe + "/revisions").contains("\"r1\""));
        await(() -> get(recipe + "/revisions").contains("\"r2\""));

        // the newest revision first
        String revisions = get(recipe + "/revisions");
        assertTrue(revisions.indexOf("\"r2\"") < revisions.indexOf("\"r1\""), revisions);
        assertTrue(get(recipe + "/latest").startsWith("{\"revision\":\"r2\""));
        assertEquals("{\"files\":{\"conan_export.tgz\":{},\"conanmanifest.txt\":{},\"conanfile.py\":{}}}",
                get(recipe + "/revisions/r1/files"));
        assertArrayEquals(second.get("conanfile.py"), program.get(recipe + "/revisions/r2/files/conanfile.py").bytes);
        assertArrayEquals(linux.get("conan_package.tgz"),
                program.get(recipe + "/revisions/r1/packages/pid1/revisions/p1/files/conan_package.tgz").bytes);
        Answer head = program.call("HEAD", recipe + "/revisions/r1/files/conanfile.py", null, null);
        assertEquals(String.valueOf(first.get("conanfile.py").length), head.header("Content-Length"));
        assertTrue(get(recipe + "/revisions/r1/packages/pid1/latest").startsWith("{\"revision\":\"p1\""));
        assertTrue(get(recipe + "/revisions/r1/search").startsWith("{\"pid1\":{\"settings\":"));
        // the packages of the latest revision: r2 has none
        assertEquals("{}", get(recipe + "/search"));

        assertEquals(200, program.call("DELETE", recipe + "/revisions/r1/packages/pid1/revisions/p1", null, bearer).status);
        assertEquals(404, program.get(recipe + "/revisions/r1/packages/pid1/revisions/p1/files").status);
        assertEquals(200, program.call("DELETE", recipe + "/revisions/r2", null, bearer).status);
        await(() -> !get(recipe + "/revisions").contains("\"r2\""));
        assertTrue(get(recipe + "/latest").startsWith("{\"revision\":\"r1\""));
    }

    @Test
    void theRemoteServesItsUpstreamThroughItsCacheAndTheVirtualMergesItsMembers() throws Exception {
        String zlib = "/v2/conans/zlib/1.2.11/demo/stable";
        byte[] conanfile = recipe("zlib", "1.2.11", "Zlib").get("conanfile.py");
        upstream.hosted.put("/v2/conans/search", "{\"results\":[\"zlib/1.2.11@demo/stable\"]}".getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put(zlib + "/revisions", ("{\"reference\":\"zlib/1.2.11@demo/stable\",\"revisions\":"
                + "[{\"revision\":\"r9\",\"time\":\"2020-01-01T00:00:00.000+0000\"}]}").getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put(zlib + "/latest", "{\"revision\":\"r9\",\"time\":\"2020-01-01T00:00:00.000+0000\"}"
                .getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put(zlib + "/revisions/r9/files", "{\"files\":{\"conanfile.py\":{}}}".getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put(zlib + "/revisions/r9/files/conanfile.py", conanfile);

        String remote = "api/conan/conan-remote/v2/conans";
        assertEquals("{\"results\":[\"zlib/1.2.11@demo/stable\"]}", get(remote + "/search"));
        assertTrue(get(remote + "/zlib/1.2.11/demo/stable/revisions").contains("\"revision\":\"r9\""));
        assertEquals("{\"files\":{\"conanfile.py\":{}}}", get(remote + "/zlib/1.2.11/demo/stable/revisions/r9/files"));
        assertArrayEquals(conanfile, program.get(remote + "/zlib/1.2.11/demo/stable/revisions/r9/files/conanfile.py").bytes);
        // the second download comes from the remote's cache
        assertArrayEquals(conanfile, program.get(remote + "/zlib/1.2.11/demo/stable/revisions/r9/files/conanfile.py").bytes);
        assertEquals(1, upstream.hits.get(zlib + "/revisions/r9/files/conanfile.py").get());
        assertEquals(400, program.send("PUT", remote + "/zlib/1.2.11/demo/stable/revisions/r9/files/conanfile.py",
                conanfile, bearer).status);

        putAll("api/conan/conan-local2/v2/conans/" + HELLO + "/revisions/r1/files/", recipe("hello", "1.0", "MIT"));
        awaitStatus(200, "conan-local2/demo/hello/1.0/stable/index.json");
        String virtual = "api/conan/conan-virtual/v2/conans";
        assertEquals("{\"results\":[\"hello/1.0@demo/stable\",\"zlib/1.2.11@demo/stable\"]}", get(virtual + "/search"));
        assertTrue(get(virtual + "/" + HELLO + "/latest").startsWith("{\"revision\":\"r1\""));
        assertTrue(get(virtual + "/zlib/1.2.11/demo/stable/latest").startsWith("{\"revision\":\"r9\""));
        assertArrayEquals(conanfile, program.get(virtual + "/zlib/1.2.11/demo/stable/revisions/r9/files/conanfile.py").bytes);
        assertEquals(404, program.get(virtual + "/zlib/1.2.11/demo/stable/revisions/r8/files/conanfile.py").status);
        assertEquals(400, program.send("PUT", virtual + "/" + HELLO + "/revisions/r2/files/conanfile.py", conanfile,
                bearer).status);
    }

    @Test
    void theWebUiReadsRecipesAndPackagesFromBehindTheLicenceCheck() throws Exception {
        upload("conan-local", HELLO, "", recipe("hello", "1.0", "MIT"));
        upload("conan-local", HELLO, "/packages/pid1", binary("Linux", "hello"));
        upload("conan-local", HELLO, "/packages/pid2", binary("Windows", "hello"));
        RepoPath revision = RepoPathFactory.create("conan-local", "demo/hello/1.0/stable/0");
        // no licence: the core's default add-on sees no Conan folder
        assertFalse(program.boot().getContext().getBean(AddonsManager.class).addonByType(ConanAddon.class)
                .isConanReferenceFolder(revision));

        ConanAddonImpl conan = program.boot().getContext().getBean(ConanAddonImpl.class);
        assertTrue(conan.isConanReferenceFolder(revision));
        ConanRecipeInfo recipe = conan.getRecipeInfo(revision);
        assertEquals("hello/1.0@demo/stable", recipe.getReference());
        assertEquals("Ana Dev <ana@example.com>", recipe.getAuthor());
        assertEquals("MIT", recipe.getLicense());
        RepoPath linux = RepoPathFactory.create("conan-local", "demo/hello/1.0/stable/0/package/pid1/0");
        assertTrue(conan.isConanPackageFolder(linux));
        assertFalse(conan.isConanPackageFolder(revision));
        ConanPackageInfo info = conan.getPackageInfo(linux);
        assertEquals("Linux", info.getOs());
        assertEquals("x86_64", info.getArch());
        assertEquals("Release", info.getBuildType());
        assertEquals(java.util.List.of("dep/1.0@demo/stable:5ab8"), info.getRequires());
        assertEquals(2, conan.countPackages(RepoPathFactory.create("conan-local", "demo/hello/1.0/stable/0/package")));
    }

    @Test
    void theMigrationJobMovesRecipesOfTheV1LayoutIntoRevisionZero() throws Exception {
        ConanService service = program.boot().getContext().getBean(ConanService.class);
        InternalRepositoryService repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
        // a move stores the files at their new place first, then deletes the old ones
        await(() -> repositories.exists(RepoPathFactory.create("conan-local2", "demo/old/0.1/stable/0/export/conanfile.py"))
                && !repositories.exists(RepoPathFactory.create("conan-local2", "demo/old/0.1/stable/export/conanfile.py")));
        await(service::verifyConanV2State);
    }

    @Test
    void mistakesAreAnsweredWithTheirStatus() throws Exception {
        // an upload URL out of the recipe's folder
        assertEquals(400, program.call("POST", "api/conan/conan-local/v1/conans/" + HELLO + "/upload_urls",
                "{\"../conanfile.py\":10}", bearer).status);
        // a search key Conan doesn't know
        Answer search = program.call("GET", "api/conan/conan-local/v1/conans/search?q=colour%3Dred", null, bearer);
        assertEquals(400, search.status);
        assertEquals("Unknown query key: colour", search.text);
        // a file path with a space
        assertEquals(400, program.send("PUT", "api/conan/conan-local/v1/files/demo/a%20b/1.0/stable/0/export/conanfile.py",
                new byte[]{1}, bearer).status);
        // no recipe, no package
        assertEquals(404, program.call("GET", "api/conan/conan-local/v1/conans/" + HELLO + "/download_urls", null, bearer).status);
        // only Conan locals serve the v1 API, only Conan repositories the v2 API
        assertEquals(404, program.get("api/conan/no-such-repo/v1/ping").status);
        assertEquals(400, program.get("api/conan/npm-local/v1/ping").status);
        assertEquals(404, program.get("api/conan/conan-remote/v1/ping").status);
        assertEquals(400, program.get("api/conan/npm/v2/conans/search").status);
    }

    @Test
    void conanFilesKeepTheirPathWhenCopiedOrMoved() throws Exception {
        upload("conan-local", HELLO, "", recipe("hello", "1.0", "MIT"));
        InternalRepositoryService repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
        BasicStatusHolder elsewhere = repositories.copy(
                RepoPathFactory.create("conan-local", "demo/hello/1.0/stable/0/export"),
                RepoPathFactory.create("conan-local2", "other/hello/1.0/stable/0/export"));
        assertEquals(400, elsewhere.getStatusCode());
        assertFalse(repositories.exists(RepoPathFactory.create("conan-local2", "other/hello/1.0/stable/0/export/conanfile.py")));
        BasicStatusHolder samePath = repositories.copy(
                RepoPathFactory.create("conan-local", "demo/hello/1.0/stable/0/export"),
                RepoPathFactory.create("conan-local2", "demo/hello/1.0/stable/0/export"));
        assertFalse(samePath.hasErrors());
        assertTrue(repositories.exists(RepoPathFactory.create("conan-local2", "demo/hello/1.0/stable/0/export/conanfile.py")));
    }

    /**
     * Asks for the upload URLs of the files (recipe with suffix "", a package with "/packages/<id>") and PUTs each
     * file to its URL.
     */
    private void upload(String repoKey, String reference, String suffix, Map<String, byte[]> files) throws IOException {
        StringBuilder sizes = new StringBuilder();
        files.forEach((name, bytes) -> sizes.append(sizes.length() == 0 ? "{" : ",")
                .append('"').append(name).append("\":").append(bytes.length));
        Answer urls = program.call("POST", "api/conan/" + repoKey + "/v1/conans/" + reference + suffix + "/upload_urls",
                sizes + "}", bearer);
        assertEquals(200, urls.status, urls.text);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String url = url(urls.text, file.getKey());
            Answer put = program.send("PUT", url.substring(program.url("").length()), file.getValue(), bearer,
                    "Content-Type: application/octet-stream");
            assertEquals(201, put.status, put.text);
        }
    }

    private void putAll(String folder, Map<String, byte[]> files) throws IOException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Answer put = program.send("PUT", folder + file.getKey(), file.getValue(), bearer,
                    "Content-Type: application/octet-stream");
            assertEquals(201, put.status, put.text);
        }
    }

    private String get(String path) {
        return answer(path).text;
    }

    private Answer answer(String path) {
        try {
            return program.get(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void awaitStatus(int status, String path) throws Exception {
        await(() -> answer(path).status == status);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String url(String json, String name) {
        int start = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(start, json.indexOf('"', start));
    }

    private static Map<String, byte[]> recipe(String name, String version, String license) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("conanfile.py", ("from conans import ConanFile\n\nclass Recipe(ConanFile):\n    name = \"" + name
                + "\"\n    version = \"" + version + "\"\n    author = \"Ana Dev <ana@example.com>\"\n    license = \""
                + license + "\"\n    url = \"https://example.com/" + name + "\"\n    settings = \"os\", \"arch\"\n")
                .getBytes(StandardCharsets.UTF_8));
        files.put("conanmanifest.txt", "1500000000\nconanfile.py: 0123456789abcdef0123456789abcdef\n"
                .getBytes(StandardCharsets.UTF_8));
        files.put("conan_export.tgz", tgz("src/" + name + ".c", "int " + name + "(){return 1;}\n"));
        return files;
    }

    private static Map<String, byte[]> binary(String os, String name) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("conaninfo.txt", ("[settings]\n    arch=x86_64\n    build_type=Release\n    os=" + os
                + "\n\n[requires]\n\n[options]\n    shared=False\n\n[full_requires]\n    dep/1.0@demo/stable:5ab8\n\n"
                + "[recipe_hash]\n    hash" + name + "\n\n[env]\n    CC=gcc\n").getBytes(StandardCharsets.UTF_8));
        files.put("conanmanifest.txt", "1500000000\nconaninfo.txt: 0123456789abcdef0123456789abcdef\n"
                .getBytes(StandardCharsets.UTF_8));
        files.put("conan_package.tgz", tgz("lib/lib" + name + ".a", os + " " + name + "\n"));
        return files;
    }

    private static byte[] tgz(String path, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TestArchives.entry(tar, path, content);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        return digest("MD5", bytes);
    }

    private static String digest(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance(algorithm).digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
