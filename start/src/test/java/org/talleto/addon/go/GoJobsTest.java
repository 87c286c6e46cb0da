/*
 * Checks that a booted program serves Go modules on GOPROXY-style paths from locals, a remote
 * backed by an upstream registry, and virtuals over them. Setup preloads the registry with two
 * versions of one module (list, info, mod and zip) and adds extra repositories for the deploy and
 * blacked-out cases. Helpers publish through PUT as the deployer, read stored properties through
 * PropertiesService, reduce a version list to its versions, and build module zips with a fixed
 * entry time. Tests count registry hits to tell a cached answer from a fresh upstream fetch.
 */
package org.talleto.addon.go;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Go jobs as the program serves them under /api/go (GOPROXY=<program>/api/go/<repoKey>): the start's Go locals,
 * the remote over a Go registry the test serves on 127.0.0.1, and the virtual over them. Only the module info of the
 * UI sits behind the licence check; it is tried on the add-on's own bean.
 */
class GoJobsTest {

    /**
     * HELLO is published into locals by the tests, while TOOLS exists only in the upstream
     * registry.
     */
    private static final String HELLO = "example.com/hello";
    private static final String TOOLS = "example.com/remote/tools";

    @TempDir
    File home;

    private UpstreamServer registry;
    private RunningProgram program;
    private PropertiesService properties;

    @BeforeEach
    void start() throws Exception {
        registry = UpstreamServer.byUri();
        // The upstream list names exactly v0.1.0 and v0.2.0, and each gets an info, mod and zip
        // below.
        registry.hosted.put("/" + TOOLS + "/@v/list", "v0.1.0\nv0.2.0\n".getBytes(StandardCharsets.UTF_8));
        for (String version : new String[]{"v0.1.0", "v0.2.0"}) {
            registry.hosted.put("/" + TOOLS + "/@v/" + version + ".info", info(version));
            registry.hosted.put("/" + TOOLS + "/@v/" + version + ".mod", mod(TOOLS));
            registry.hosted.put("/" + TOOLS + "/@v/" + version + ".zip", moduleZip(TOOLS, version));
        }
        java.util.Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.go-remote.url", registry.url() + "/");
        // A retrieval period of 0 lets cached metadata such as the version list expire at once;
        // the hit count of 2 in the remote test depends on it.
        settings.setProperty("repo.go-remote.retrievalCachePeriodSecs", "0");
        // a virtual that names no repository to deploy into
        settings.setProperty("repo.go-nodeploy.type", "virtual");
        settings.setProperty("repo.go-nodeploy.packageType", "go");
        settings.setProperty("repo.go-nodeploy.repositories", "go-local");
        // a virtual whose first local and whose remote are blacked out
        settings.setProperty("repo.go-dark.type", "local");
        settings.setProperty("repo.go-dark.packageType", "go");
        // Its only use is as the first member of go-dark-virtual.
        settings.setProperty("repo.go-dark.blackedOut", "true");
        settings.setProperty("repo.go-dark-remote.type", "remote");
        settings.setProperty("repo.go-dark-remote.packageType", "go");
        settings.setProperty("repo.go-dark-remote.url", registry.url() + "/");
        settings.setProperty("repo.go-dark-remote.vcs.git.provider", "ARTIFACTORY");
        settings.setProperty("repo.go-dark-remote.blackedOut", "true");
        settings.setProperty("repo.go-dark-virtual.type", "virtual");
        settings.setProperty("repo.go-dark-virtual.packageType", "go");
        // Order matters: the blacked-out local comes first, go-local2 is the one usable member,
        // and the blacked-out remote comes last.
        settings.setProperty("repo.go-dark-virtual.repositories", "go-dark,go-local2,go-dark-remote");
        // With this prefix, call paths start at the repository key.
        program = new RunningProgram(settings, "/api/go/");
        properties = program.boot().getContext().getBean(PropertiesService.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        registry.close();
    }

    @Test
    void publishesModulesAndServesThemThroughTheLocalAndTheVirtual() throws Exception {
        byte[] zip100 = moduleZip(HELLO, "v1.0.0");
        // Two versions, so the list and @latest have something to order.
        publish("go-local", HELLO, "v1.0.0", zip100);
        publish("go-local", HELLO, "v1.1.0", moduleZip(HELLO, "v1.1.0"));
        // through the virtual into its deployment repository, the upper case escaped, a matrix parameter kept
        assertEquals(201, put("go-virtual/example.com/!acme/greet/@v/v0.3.0.mod;team=acme",
                mod("example.com/Acme/greet")).status);
        assertEquals(201, put("go-virtual/example.com/!acme/greet/@v/v0.3.0.zip;team=acme",
                moduleZip("example.com/Acme/greet", "v0.3.0")).status);

        // Indexing puts go.name and go.version on the zip.
        Properties indexed = props("go-local", HELLO + "/@v/v1.0.0.zip");
        assertEquals(HELLO, indexed.getFirst("go.name"));
        assertEquals("v1.0.0", indexed.getFirst("go.version"));
        // Properties are read at the unescaped module path, with the real upper case, though the
        // PUT used the !acme form.
        Properties greet = props("go-local", "example.com/Acme/greet/@v/v0.3.0.zip");
        assertEquals("example.com/Acme/greet", greet.getFirst("go.name"));
        // The team matrix parameter from the deploy path is stored as a property.
        assertEquals("acme", greet.getFirst("team"));

        // The same answers are expected from the local directly and from the virtual over it.
        for (String repo : new String[]{"go-local", "go-virtual"}) {
            assertEquals(java.util.List.of("v1.0.0", "v1.1.0"), versions(program.get(repo + "/" + HELLO + "/@v/list")));
            assertArrayEquals(zip100, program.get(repo + "/" + HELLO + "/@v/v1.0.0.zip").bytes);
            assertEquals("module " + HELLO + "\n", program.get(repo + "/" + HELLO + "/@v/v1.1.0.mod").text);
            assertTrue(program.get(repo + "/" + HELLO + "/@v/v1.1.0.info").text.contains("\"Version\":\"v1.1.0\""));
        }
        // The list is asked for with the escaped path and finds only the version deployed through
        // the virtual.
        assertEquals(java.util.List.of("v0.3.0"), versions(program.get("go-virtual/example.com/!acme/greet/@v/list")));
        // @latest picks the higher of the two published versions.
        assertTrue(program.get("go-virtual/" + HELLO + "/@latest").text.contains("\"Version\":\"v1.1.0\""));
        assertEquals(404, program.get("go-virtual/example.com/unknown/@v/list").status);
    }

    @Test
    void resolvesRemoteModulesThroughTheVirtualAndCachesThem() throws Exception {
        // A local version older than anything upstream, so the merged list below holds entries
        // from both sides.
        publish("go-local2", TOOLS, "v0.0.9", moduleZip(TOOLS, "v0.0.9"));

        // Lines come back sorted, with the local v0.0.9 ahead of the two remote versions.
        assertEquals(java.util.List.of("v0.0.9", "v0.1.0", "v0.2.0"),
                versions(program.get("go-virtual/" + TOOLS + "/@v/list")), "local and remote versions merged");
        assertTrue(program.get("go-virtual/" + TOOLS + "/@v/v0.2.0.info").text.contains("v0.2.0"));
        assertEquals("module " + TOOLS + "\n", program.get("go-virtual/" + TOOLS + "/@v/v0.2.0.mod").text);
        byte[] upstreamZip = registry.hosted.get("/" + TOOLS + "/@v/v0.2.0.zip");
        assertArrayEquals(upstreamZip, program.get("go-virtual/" + TOOLS + "/@v/v0.2.0.zip").bytes);
        // Fetched twice, yet the registry sees only one request for it.
        assertArrayEquals(upstreamZip, program.get("go-virtual/" + TOOLS + "/@v/v0.2.0.zip").bytes);
        assertEquals(1, registry.hits.get("/" + TOOLS + "/@v/v0.2.0.zip").get(), "the zip is served from the cache");
        Properties cached = props("go-remote-cache", TOOLS + "/@v/v0.2.0.zip");
        assertEquals(TOOLS, cached.getFirst("go.name"));
        assertEquals("v0.2.0", cached.getFirst("go.version"));

        // the version list expires in the cache (retrieval period 0), the zip above did not
        program.get("go-virtual/" + TOOLS + "/@v/list");
        // Two hits: one from the merged list above and one from this call, because the list
        // expired.
        assertEquals(2, registry.hits.get("/" + TOOLS + "/@v/list").get());
        assertEquals(404, program.get("go-virtual/" + TOOLS + "/@v/v9.9.9.zip").status);
    }

    @Test
    void passesOverBlackedOutMembersOfTheVirtual() throws Exception {
        byte[] zip = moduleZip(HELLO, "v1.0.0");
        publish("go-local2", HELLO, "v1.0.0", zip);

        // go-dark is skipped and the module comes from go-local2.
        assertTrue(program.get("go-dark-virtual/" + HELLO + "/@v/v1.0.0.info").text.contains("\"Version\":\"v1.0.0\""));
        assertEquals("module " + HELLO + "\n", program.get("go-dark-virtual/" + HELLO + "/@v/v1.0.0.mod").text);
        assertArrayEquals(zip, program.get("go-dark-virtual/" + HELLO + "/@v/v1.0.0.zip").bytes);
        // only the blacked-out remote would have it: not found, and the registry is not asked
        for (String file : new String[]{".info", ".mod", ".zip"}) {
            assertEquals(404, program.get("go-dark-virtual/" + TOOLS + "/@v/v0.2.0" + file).status, file);
        }
        // The hit map has no entry for a path never requested, hence null rather than zero.
        assertNull(registry.hits.get("/" + TOOLS + "/@v/v0.2.0.zip"));
    }

    @Test
    void repacksAGitArchiveAsTheModuleZipOfTheVirtualCache() throws Exception {
        // what a git remote caches: the host's archive of the tag, one top folder, a nested module, vendored code
        Map<String, String> files = new java.util.LinkedHashMap<>();
        files.put("acme-lib-0123abc/go.mod", "module github.com/acme/lib\n");
        files.put("acme-lib-0123abc/lib.go", "package lib\n");
        files.put("acme-lib-0123abc/tools/go.mod", "module github.com/acme/lib/tools\n");
        files.put("acme-lib-0123abc/tools/tools.go", "package tools\n");
        files.put("acme-lib-0123abc/vendor/modules.txt", "# x.org/y v1.0.0\n");
        files.put("acme-lib-0123abc/vendor/x.org/y/y.go", "package y\n");
        // The archive is written into the test's home so that it is removed with it.
        File archive = new File(home, "zipball.zip");
        java.nio.file.Files.write(archive.toPath(), zip(files));
        GoService goService = program.boot().getContext().getBean(GoService.class);
        RepoPath cached = RepoPathFactory.create("go-remote-cache", "github.com/acme/lib/@v/v1.2.0.zip");
        RepoPath virtualCached = RepoPathFactory.create("go-virtual", "github.com/acme/lib/@v/v1.2.0.zip");

        try (org.apache.commons.compress.archivers.zip.ZipFile zipball =
                     org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get()) {
            // Repacks the archive into the virtual's cache as a module zip of the given module and
            // version.
            goService.modifyGoPkgZipAndSaveInVirtual(zipball, virtualCached, cached, "github.com/acme/lib", "v1.2.0");
        }
        // Properties are set in a separate call, so the reads at the end depend on it as well as
        // on the repack.
        goService.setGoPropertiesOnVirtualCachePath(program.boot().getContext()
                        .getBean(org.talleto.repo.service.InternalRepositoryService.class).storingRepositoryByKey("go-virtual"),
                "github.com/acme/lib", "v1.2.0", virtualCached);

        java.util.List<String> entries = new java.util.ArrayList<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(
                program.get("go-virtual/github.com/acme/lib/@v/v1.2.0.zip").bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The expected result: the top folder is replaced by module@version, the nested module
        // with its own go.mod is left out, and of vendor/ only modules.txt remains.
        assertEquals(java.util.List.of("github.com/acme/lib@v1.2.0/go.mod", "github.com/acme/lib@v1.2.0/lib.go",
                "github.com/acme/lib@v1.2.0/vendor/modules.txt"), entries);
        assertEquals("github.com/acme/lib", props("go-virtual", virtualCached.getPath()).getFirst("go.name"));
        assertEquals("v1.2.0", props("go-virtual", virtualCached.getPath()).getFirst("go.version"));
    }

    @Test
    void proxiesTheChecksumDatabaseOfTheRemote() throws Exception {
        String lookup = "/sumdb/sum.golang.org/lookup/" + TOOLS + "@v0.2.0";
        byte[] signed = ("42\n" + TOOLS + " v0.2.0 h1:abc=\n" + TOOLS + " v0.2.0/go.mod h1:def=\n\n"
                + "go.sum database tree\n42\nxyz=\n").getBytes(StandardCharsets.UTF_8);
        // An empty body is enough; only the status of supported is checked.
        registry.hosted.put("/sumdb/sum.golang.org/supported", new byte[0]);
        registry.hosted.put(lookup, signed);
        registry.hosted.put("/sumdb/sum.golang.org/tile/8/0/001", new byte[]{1, 2, 3});

        assertEquals(200, program.get("go-virtual/sumdb/sum.golang.org/supported").status);
        assertArrayEquals(signed, program.get("go-virtual" + lookup).bytes);
        assertArrayEquals(new byte[]{1, 2, 3}, program.get("go-virtual/sumdb/sum.golang.org/tile/8/0/001").bytes);
        // A tile the registry does not hold gives 404 through the virtual.
        assertEquals(404, program.get("go-virtual/sumdb/sum.golang.org/tile/8/0/002").status);
        // The sumdb path is answered only through a virtual over the remote, never by a local.
        assertEquals(404, program.get("go-local/sumdb/sum.golang.org/supported").status, "a local has no sumdb");
    }

    @Test
    void showsTheModuleInfoOfIndexedFiles() throws Exception {
        publish("go-local", HELLO, "v1.0.0", moduleZip(HELLO, "v1.0.0"));
        GoAddonImpl addon = program.boot().getContext().getBean(GoAddonImpl.class);

        // Reads the module name and version that indexing stored on the zip.
        GoMetadataInfo info = addon.getGoMetadataToUiModel(RepoPathFactory.create("go-local", HELLO + "/@v/v1.0.0.zip"));
        assertEquals(HELLO, info.getGoInfo().getName());
        assertEquals("v1.0.0", info.getGoInfo().getVersion());
        RepoPath unindexed = RepoPathFactory.create("go-local", HELLO + "/@v/v1.0.0.info");
        // The .info file carries no go properties, so the model comes back without Go info and the
        // file does not count as a Go file.
        assertNull(addon.getGoMetadataToUiModel(unindexed).getGoInfo());
        assertTrue(addon.isGoFile(RepoPathFactory.create("go-local", HELLO + "/@v/v1.0.0.zip")));
        assertFalse(addon.isGoFile(unindexed));
    }

    @Test
    void indexesAZipDeployedBeforeItsModAndMakesTheInfoFromTheZip() throws Exception {
        // A zip deployed before its mod is stored but not indexed yet.
        assertEquals(201, put("go-local2/" + HELLO + "/@v/v2.0.0+incompatible.zip",
                moduleZip(HELLO, "v2.0.0+incompatible")).status);
        assertNull(props("go-local2", HELLO + "/@v/v2.0.0+incompatible.zip").getFirst("go.name"));
        // The arrival of the mod indexes the zip that was already there.
        assertEquals(201, put("go-local2/" + HELLO + "/@v/v2.0.0+incompatible.mod", mod(HELLO)).status);
        assertEquals("v2.0.0+incompatible",
                props("go-local2", HELLO + "/@v/v2.0.0+incompatible.zip").getFirst("go.version"));

        // no .info was published: it is made from the zip, and stored
        Answer info = program.get("go-local2/" + HELLO + "/@v/v2.0.0+incompatible.info");
        assertEquals(200, info.status);
        assertTrue(info.text.contains("\"Version\":\"v2.0.0+incompatible\""), info.text);
        // The generated Time must be an ISO-8601 UTC timestamp at second precision, such as
        // 2024-01-02T03:04:05Z.
        assertTrue(info.text.matches("(?s).*\"Time\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\".*"), info.text);
        // The generated info is stored and indexed like a deployed one.
        assertEquals(HELLO, props("go-local2", HELLO + "/@v/v2.0.0+incompatible.info").getFirst("go.name"));
        // With neither zip nor info there is nothing to build an info from, so the answer is 404.
        assertEquals(404, program.get("go-local2/" + HELLO + "/@v/v3.0.0.info").status);
    }

    @Test
    void refusesRequestsTheRepositoriesCannotServe() throws Exception {
        // A remote queried directly is refused with 400, while an unknown key gets 400 as well.
        assertEquals(400, program.get("go-remote/" + TOOLS + "/@v/list").status, "a remote only through a virtual");
        assertEquals(400, program.get("no-such-repo/" + TOOLS + "/@v/list").status);
        Answer noTarget = put("go-nodeploy/" + HELLO + "/@v/v1.0.0.mod", mod(HELLO));
        assertEquals(400, noTarget.status);
        assertTrue(noTarget.text.contains("Unable to publish a package into a virtual repository"), noTarget.text);
        // Anonymous deploys are refused with 403, not with a 401 challenge.
        assertEquals(403, program.send("PUT", "go-local/" + HELLO + "/@v/v1.0.0.mod", mod(HELLO), null,
                "Content-Type: application/octet-stream").status);
    }

    /**
     * The mod goes first, so the zip is indexed as soon as it lands; a zip without its mod stays
     * unindexed until the mod arrives.
     */
    private void publish(String repo, String module, String version, byte[] zip) throws IOException {
        String path = repo + "/" + module + "/@v/" + version;
        assertEquals(201, put(path + ".mod", mod(module)).status);
        assertEquals(201, put(path + ".zip", zip).status);
        assertEquals(201, put(path + ".info", info(version)).status);
    }

    private Answer put(String path, byte[] body) throws IOException {
        // Every deploy goes through as the deployer user with an octet-stream body.
        return program.send("PUT", path, body, "deployer", "Content-Type: application/octet-stream");
    }

    private Properties props(String repo, String path) {
        return properties.getProperties(RepoPathFactory.create(repo, path));
    }

    /**
     * Fails on any status but 200, then keeps the first space-separated token of each line, so
     * "v1.0.0 2024-…" becomes v1.0.0. An empty body would give a one-element list holding "".
     */
    private static java.util.List<String> versions(Answer list) {
        assertEquals(200, list.status, list.text);
        return java.util.Arrays.stream(list.text.split("\n")).map(line -> line.split(" ")[0])
                .collect(java.util.stream.Collectors.toList());
    }

    private static byte[] mod(String module) {
        return ("module " + module + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] info(String version) {
        // A fixed Time, so published info files do not depend on the clock.
        return ("{\"Version\":\"" + version + "\",\"Time\":\"2024-01-02T03:04:05Z\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A module zip: entries under "<module>@<version>/", with a fixed time.
     */
    static byte[] moduleZip(String module, String version) throws IOException {
        Map<String, String> files = new java.util.LinkedHashMap<>();
        files.put(module + "@" + version + "/go.mod", "module " + module + "\n");
        files.put(module + "@" + version + "/lib.go", "package lib\n\nconst Version = \"" + version + "\"\n");
        return zip(files);
    }

    /**
     * A zip of the entries (name to text) in order, with a fixed time.
     */
    static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                // A fixed time instead of the current one, so the zip bytes do not depend on the
                // clock.
                entry.setTime(1_700_000_000_000L);
                zip.putNextEntry(entry);
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
