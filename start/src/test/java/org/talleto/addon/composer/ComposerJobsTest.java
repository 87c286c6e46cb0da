/*
 * Runs the program over HTTP against a local upstream that serves Composer metadata, search
 * results and archives, and checks the Composer support end to end. It covers indexing archives
 * deployed to a local repository, rebuilding metadata after deletes, proxying and rewriting a
 * remote's metadata, the Composer API refusing a virtual, reindex rules, and the metadata the UI
 * reads. Each test boots on a fresh home with the remote pointed at the upstream and its cache
 * period set to zero. Indexing is started directly on the context's beans, since the default
 * add-on reached through the manager indexes nothing. Package metadata is built asynchronously, so
 * tests poll with await before they assert.
 */
package org.talleto.addon.composer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.composer.expirable.ComposerIndexChecker;
import org.talleto.addon.composer.expirable.ComposerMetadataCacheExpirable;
import org.talleto.addon.composer.index.ComposerPackageWorkItem;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.WorkQueueAsyncBeanPostProcessor;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Composer jobs as the program serves them (packages deployed at /api/<repo>/<path>, the Composer repository
 * routes under /api/composer/), with a Composer repository and Git host that the test serves on 127.0.0.1 behind the
 * remote. Indexing sits behind the licence check: it is run on ComposerAddonImpl taken from the context (and on the
 * service it hands deployed packages to after the deploy), as the storage interceptor would run it through the add-on
 * manager.
 */
class ComposerJobsTest {

    /**
     * One fixed modification time for every archive entry, so an archive built twice from the same
     * input has the same bytes.
     */
    private static final long TIME = 946_684_800_000L;
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A fixed 40-digit reference placed in the remote metadata and in the Git host's archive path;
     * the proxied URL must carry it unchanged.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef01234567";

    @TempDir
    File home;

    private UpstreamServer upstream;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositories;
    private ComposerAddonImpl composer;

    @BeforeEach
    void start() throws Exception {
        upstream = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.composer-remote.url", upstream.url());
        // A cache period of 0 seconds makes cached remote metadata stale at once, which the proxy
        // test needs to see a second fetch.
        settings.setProperty("repo.composer-remote.retrievalCachePeriodSecs", "0");
        // Requests go under /api/; program.get, call and url take paths relative to that prefix.
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
        repositories = context.getBean(InternalRepositoryService.class);
        composer = context.getBean(ComposerAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @Test
    void indexesDeployedPackagesAndServesTheirMetadataSearchAndArchivesFromALocal() throws Exception {
        // A mixed-case name inside a subfolder zip and a v-prefixed release-candidate version in a
        // tar.gz cover name lower-casing, folder lookup and version normalisation.
        byte[] first = zip("greeter-1.0.0/", composerJson("Acme/Greeter", "1.0.0", "Says hello"));
        byte[] second = tarGz(composerJson("acme/greeter", "v1.1.0-RC2", "Says hello"));
        deploy("composer-local", "acme/greeter/greeter-1.0.0.zip", first);
        deploy("composer-local", "acme/greeter/greeter-1.1.0.tar.gz", second);
        // the storage events reached the add-on manager, whose default add-on (no licence) indexes nothing
        assertEquals(404, program.get("composer/composer-local/packages.json").status);

        // Indexing is started by hand here, and awaitVersions then waits until both versions are
        // in the package's metadata.
        indexDeployed("composer-local", "acme/greeter/greeter-1.0.0.zip", "acme/greeter/greeter-1.1.0.tar.gz");
        Map<String, Map<String, Object>> versions = awaitVersions("composer-local", "acme/greeter", 2);
        Map<String, Object> version = versions.get("1.0.0");
        assertEquals("acme/greeter", version.get("name"));
        assertEquals("1.0.0.0", version.get("version_normalized"));
        assertEquals("library", version.get("type"));
        assertEquals(Map.of("php", ">=7.4"), version.get("require"));
        // The dist URL points back at this program's direct-dists route, so clients download the
        // archive from the same repository.
        assertEquals(Map.of("type", "zip", "url",
                program.url("composer/composer-local/direct-dists/acme/greeter/greeter-1.0.0.zip")), version.get("dist"));
        assertEquals("1.1.0.0-RC2", versions.get("v1.1.0-RC2").get("version_normalized"));
        assertEquals("tar", ((Map<?, ?>) versions.get("v1.1.0-RC2").get("dist")).get("type"));

        // Indexing also tags the archive: the name lower-cased, the keywords, the author with the
        // empty name dropped, and the licence under the licences property.
        org.talleto.md.Properties tags = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("composer-local", "acme/greeter/greeter-1.0.0.zip"));
        assertEquals(List.of("acme/greeter"), List.copyOf(tags.get("composer.name")));
        assertEquals(List.of("1.0.0"), List.copyOf(tags.get("composer.version")));
        assertEquals(List.of("demo", "greeting"), List.copyOf(tags.get("composer.keywords")));
        assertEquals(List.of("Ada Dev"), List.copyOf(tags.get("composer.author")));
        assertEquals(List.of("MIT"), List.copyOf(tags.get("artifactory.licenses")));

        // packages.json lists no packages inline; a client fetches each one through
        // providers-lazy-url with %package% replaced by its name.
        assertEquals(Map.of("packages", Map.of(),
                "providers-lazy-url", program.url("composer/composer-local/p/%package%.json"),
                "search", program.url("composer/composer-local/search.json?q=%query%&type=%type%")),
                json(program.get("composer/composer-local/packages.json")));
        Answer metadata = program.get("composer/composer-local/p/acme/greeter.json");
        // an HTTP date (RFC 1123, in GMT)
        DateTimeFormatter.RFC_1123_DATE_TIME.parse(metadata.header("Last-Modified"));
        // the client's If-Modified-Since of the answer's Last-Modified: not modified
        assertEquals(304, program.call("GET", "composer/composer-local/p/acme/greeter.json", null, null,
                "If-Modified-Since: " + metadata.header("Last-Modified")).status);
        // The archive comes back byte for byte as deployed.
        assertArrayEquals(first, program.get("composer/composer-local/direct-dists/acme/greeter/greeter-1.0.0.zip").bytes);
        assertEquals(404, program.get("composer/composer-local/p/acme/nothing.json").status);

        // both versions of the package are one search result
        assertEquals(Map.of("results", List.of(Map.of("name", "acme/greeter", "description", "Says hello")),
                "total", 1), json(program.get("composer/composer-local/search.json?q=acme/greet&type=library")));
        // A query that matches nothing still answers 200, since json asserts that status, with a
        // total of 0.
        assertEquals(0, json(program.get("composer/composer-local/search.json?q=other")).get("total"));
    }

    @Test
    void reindexesThePackageOfADeletedArchive() throws Exception {
        deploy("composer-local", "acme/greeter/greeter-1.0.0.zip", zip("", composerJson("acme/greeter", "1.0.0", "a")));
        deploy("composer-local", "acme/greeter/greeter-1.1.0.zip", zip("", composerJson("acme/greeter", "1.1.0", "a")));
        indexDeployed("composer-local", "acme/greeter/greeter-1.0.0.zip", "acme/greeter/greeter-1.1.0.zip");
        awaitVersions("composer-local", "acme/greeter", 2);

        // Deleting 1.1.0 makes the package rebuild from the archives left, so only 1.0.0 remains.
        deleteAsTheCoreDoes("composer-local", "acme/greeter/greeter-1.1.0.zip");
        assertEquals(List.of("1.0.0"), List.copyOf(awaitVersions("composer-local", "acme/greeter", 1).keySet()));
        // no version left: the package's metadata file goes, the repository's stays
        deleteAsTheCoreDoes("composer-local", "acme/greeter/greeter-1.0.0.zip");
        // Polled, because the removal of the metadata file happens asynchronously after the
        // delete.
        await(() -> program.get("composer/composer-local/p/acme/greeter.json").status == 404);
        assertEquals(200, program.get("composer/composer-local/packages.json").status);
    }

    @Test
    void proxiesTheMetadataSearchAndArchivesOfTheRemoteAndExpiresOnlyTheMetadata() throws Exception {
        byte[] direct = zip("", composerJson("acme/direct", "1.0.0", "Direct"));
        byte[] commit = zip("acme-lib-" + SHA + "/", composerJson("acme/lib", null, "From Git"));
        // The three versions cover each kind of dist URL: a GitHub zipball, an archive on the
        // upstream's own direct-dists route, and an unrelated file URL that must stay as it is.
        upstream.hosted.put("/p/acme/lib.json", ("{\"packages\":{\"acme/lib\":{"
                + "\"2.0.0\":{\"name\":\"acme/lib\",\"version\":\"2.0.0\",\"dist\":{\"type\":\"zip\","
                + "\"url\":\"https://api.github.com/repos/acme/lib/zipball/" + SHA + "\",\"reference\":\"" + SHA + "\"}},"
                + "\"1.0.0\":{\"name\":\"acme/lib\",\"version\":\"1.0.0\",\"dist\":{\"type\":\"zip\","
                + "\"url\":\"" + upstream.url() + "/api/composer/up/direct-dists/acme/direct-1.0.0.zip\"}},"
                + "\"0.1.0\":{\"name\":\"acme/lib\",\"version\":\"0.1.0\",\"extra\":{\"kept\":true},"
                + "\"dist\":{\"type\":\"zip\",\"url\":\"" + upstream.url() + "/files/lib-0.1.0.zip\"}}}}}")
                .getBytes(StandardCharsets.UTF_8));
        // The upstream serves these archives at the paths the remote fetches when a rewritten URL
        // is requested.
        upstream.hosted.put("/direct-dists/acme/direct-1.0.0.zip", direct);
        upstream.hosted.put("/acme/lib/archive/" + SHA + ".zip", commit);
        upstream.hosted.put("/search.json?q=lib&type=library", ("{\"results\":[{\"name\":\"acme/lib\","
                + "\"description\":\"From Git\"}],\"total\":3,\"next\":\"" + upstream.url()
                + "/search.json?q=lib&type=library&page=2\"}").getBytes(StandardCharsets.UTF_8));

        assertEquals(Map.of("packages", Map.of(),
                "providers-lazy-url", program.url("composer/composer-remote/p/%package%.json"),
                "search", program.url("composer/composer-remote/search.json?q=%query%&type=%type%")),
                json(program.get("composer/composer-remote/packages.json")));
        Answer metadata = program.get("composer/composer-remote/p/acme/lib.json");
        // an HTTP date (RFC 1123, in GMT)
        DateTimeFormatter.RFC_1123_DATE_TIME.parse(metadata.header("Last-Modified"));
        Map<String, Map<String, Object>> versions = versions(metadata, "acme/lib");
        // archives on a Git host and on another Composer repository come through this one; other URLs stay
        assertEquals(program.url("composer/composer-remote/vcs-dists/zip/acme/lib/" + SHA),
                ((Map<?, ?>) versions.get("2.0.0").get("dist")).get("url"));
        assertEquals(program.url("composer/composer-remote/direct-dists/acme/direct-1.0.0.zip"),
                ((Map<?, ?>) versions.get("1.0.0").get("dist")).get("url"));
        assertEquals(upstream.url() + "/files/lib-0.1.0.zip", ((Map<?, ?>) versions.get("0.1.0").get("dist")).get("url"));
        // Fields the proxy does not rewrite, such as extra, pass through unchanged.
        assertEquals(Map.of("kept", true), versions.get("0.1.0").get("extra"));
        assertArrayEquals(direct, program.get("composer/composer-remote/direct-dists/acme/direct-1.0.0.zip").bytes);
        assertArrayEquals(commit, program.get("composer/composer-remote/vcs-dists/zip/acme/lib/" + SHA).bytes);
        assertEquals(404, program.get("composer/composer-remote/p/acme/missing.json").status);

        Map<String, Object> search = json(program.get("composer/composer-remote/search.json?q=lib&type=library&page=0"));
        // The total comes from the upstream's answer, and its next link is rewritten onto this
        // remote.
        assertEquals(3, search.get("total"));
        assertEquals(program.url("composer/composer-remote/search.json?q=lib&type=library&page=2"), search.get("next"));
        // A query the upstream has no answer for comes back as 404.
        assertEquals(404, program.get("composer/composer-remote/search.json?q=none&type=library").status);

        // the cache period (0 s) has passed: the metadata is fetched again, the archive is not
        upstream.hosted.put("/p/acme/lib.json", "{\"packages\":{\"acme/lib\":{}}}".getBytes(StandardCharsets.UTF_8));
        // The upstream content changes under both URLs: the metadata is fetched again and comes
        // back empty, while the archive is served from the cache, and the single upstream hit
        // proves it was fetched only once.
        upstream.hosted.put("/direct-dists/acme/direct-1.0.0.zip", new byte[]{1, 2, 3});
        assertEquals(Map.of(), versions(program.get("composer/composer-remote/p/acme/lib.json"), "acme/lib"));
        assertArrayEquals(direct, program.get("composer/composer-remote/direct-dists/acme/direct-1.0.0.zip").bytes);
        assertEquals(1, upstream.hits.get("/direct-dists/acme/direct-1.0.0.zip").get());

        ComposerIndexChecker checker = context.getBean(ComposerIndexChecker.class);
        // Only metadata under .composer/p in a Composer repository counts as expirable; archives
        // and other repository types do not.
        assertTrue(checker.isExpirable(RepoType.Composer, "composer-remote-cache", ".composer/p/acme/lib.json"));
        assertFalse(checker.isExpirable(RepoType.Composer, "composer-remote-cache", "acme/direct-1.0.0.zip"));
        assertFalse(checker.isExpirable(RepoType.Npm, "npm-remote-cache", ".composer/p/acme/lib.json"));
        LocalCacheRepo cache = repositories.remoteRepositoryByKey("composer-remote").getLocalCacheRepo();
        ComposerMetadataCacheExpirable expirable = context.getBean(ComposerMetadataCacheExpirable.class);
        assertTrue(expirable.isExpirable(cache, ".composer/p/acme/lib.json"));
        // Among cached files, only package metadata under .composer/p expires, not every file
        // under .composer.
        assertFalse(expirable.isExpirable(cache, ".composer/notes.txt"));
    }

    @Test
    void theVirtualServesItsMembersArchivesButHasNoComposerApi() throws Exception {
        byte[] first = zip("", composerJson("acme/one", "1.0.0", "One"));
        byte[] second = zip("", composerJson("acme/two", "2.0.0", "Two"));
        deploy("composer-local", "acme/one-1.0.0.zip", first);
        deploy("composer-local2", "acme/two-2.0.0.zip", second);

        // The virtual serves archives from both member locals by path alone.
        assertArrayEquals(first, program.get("composer-virtual/acme/one-1.0.0.zip").bytes);
        assertArrayEquals(second, program.get("composer-virtual/acme/two-2.0.0.zip").bytes);
        Answer api = program.get("composer/composer-virtual/packages.json");
        assertEquals(404, api.status);
        // The Composer routes answer 404 with this message for a virtual.
        assertEquals("Unsupported composer repository request for 'composer-virtual'", api.text);
    }

    @Test
    void reindexExtractsAndIndexesTheRepositoryFromJustBehindTheLicenceCheck() throws Exception {
        deploy("composer-local", "acme/greeter/greeter-1.0.0.zip", zip("", composerJson("acme/greeter", "1.0.0", "a")));
        // Kit has an uppercase name without a vendor and no version, so both must come from
        // elsewhere: the name from the rule noted below, the version from the property set next.
        deploy("composer-local", "acme/kit/kit.zip", zip("kit/", composerJson("Kit", null, "b")));
        // A broken archive, a composer.json without a name, and one two folders deep are each
        // meant to be skipped by the reindex.
        deploy("composer-local", "acme/broken-1.0.0.zip", "not an archive".getBytes(StandardCharsets.UTF_8));
        deploy("composer-local", "acme/nameless-1.0.0.zip", zip("", "{\"version\":\"1.0.0\"}"));
        deploy("composer-local", "acme/deep-1.0.0.zip", zip("a/b/", composerJson("acme/deep", "1.0.0", "c")));
        // a version that composer.json lacks comes from the archive's composer.version
        context.getBean(PropertiesService.class).addProperty(RepoPathFactory.create("composer-local", "acme/kit/kit.zip"),
                null, new Property("composer.version"), "0.3.0");

        // through the add-on manager the default add-on answers: nothing is indexed
        assertEquals(403, program.call("POST", "composer/composer-local/reindex", null, "deployer").status);
        // An admin gets 204, yet the next line shows that nothing was indexed through the manager.
        assertEquals(204, program.call("POST", "composer/composer-local/reindex", null, "admin").status);
        assertEquals(404, program.get("composer/composer-local/packages.json").status);
        // A remote, a non-Composer repository and an unknown key are each refused, the last with
        // 404.
        assertEquals("This operation can only be performed on local repositories.",
                program.call("POST", "composer/composer-remote/reindex", null, "admin").text);
        assertEquals("Repository 'npm-local' doesn't handle composer requests.",
                program.call("POST", "composer/npm-local/reindex", null, "admin").text);
        assertEquals(404, program.call("POST", "composer/nothing/reindex", null, "admin").status);

        // Called on the add-on from the context, which sits behind the licence check, this reindex
        // does build the metadata.
        composer.recalculateAll("composer-local", false);
        assertEquals(200, program.get("composer/composer-local/packages.json").status);
        assertEquals(List.of("1.0.0"), List.copyOf(versions("composer-local", "acme/greeter").keySet()));
        // a name without vendor is the vendor too, in lower case
        Map<String, Object> kit = versions("composer-local", "kit/kit").get("0.3.0");
        assertEquals("0.3.0.0", kit.get("version_normalized"));
        assertEquals("kit/kit", kit.get("name"));
        // archives that can't be read, whose composer.json has no name, or sits deeper, are left out
        assertEquals(404, program.get("composer/composer-local/p/acme/deep.json").status);
        assertTrue(context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("composer-local", "acme/nameless-1.0.0.zip")).isEmpty());
    }

    @Test
    void givesThePackageMetadataForTheUi() throws Exception {
        deploy("composer-local", "acme/greeter-1.0.0.zip", zip("", composerJson("Acme/Greeter", "1.0.0", "Says hello")));
        // The UI metadata is read from the archive's composer.json and keeps the name's case as
        // written, unlike the index.
        ComposerMetadataInfo info = composer.getComposerMetadataInfo(
                RepoPathFactory.create("composer-local", "acme/greeter-1.0.0.zip"));
        assertEquals("Acme/Greeter", info.getComposerInfo().getName());
        assertEquals("1.0.0", info.getComposerInfo().getVersion());
        assertEquals("library", info.getComposerInfo().getType());
        assertEquals(List.of("demo", "greeting"), info.getComposerInfo().getKeywords());
        assertEquals(List.of("MIT"), info.getComposerInfo().getLicenses());
        assertEquals(List.of("Ada Dev"), info.getComposerInfo().getAuthors());
        assertEquals("Says hello", info.getDescription());
        assertEquals(List.of(new ComposerDependency("php", ">=7.4")), info.getDependencies());
        // A path that holds no archive gives null rather than an exception.
        assertNull(composer.getComposerMetadataInfo(RepoPathFactory.create("composer-local", "acme/none.zip")));
        // an author given by e-mail only
        deploy("composer-local", "acme/mailer-1.0.0.zip", zip("", "{\"name\":\"acme/mailer\",\"version\":\"1.0.0\","
                + "\"authors\":[{\"email\":\"ada@example.com\"},{\"name\":\"Ada Dev\"}]}"));
        // Only authors with a name are listed; the one given by e-mail alone is dropped.
        assertEquals(List.of("Ada Dev"), composer.getComposerMetadataInfo(
                RepoPathFactory.create("composer-local", "acme/mailer-1.0.0.zip")).getComposerInfo().getAuthors());
        // A tar.gz or phar counts as a package archive; composer.json does not, and neither does a
        // name that ends in zip without a dot.
        assertTrue(composer.isComposerSupportedExtension("greeter-1.0.0.tar.gz"));
        assertTrue(composer.isComposerSupportedExtension("tool.phar"));
        assertFalse(composer.isComposerSupportedExtension("composer.json"));
        assertFalse(composer.isComposerSupportedExtension("azip"));
    }

    private void deploy(String repoKey, String path, byte[] content) throws IOException {
        // Deployed as admin with a raw octet-stream body; anything but 201 fails the test at once.
        assertEquals(201, program.send("PUT", repoKey + "/" + path, content, "admin",
                "Content-Type: application/octet-stream").status);
    }

    /**
     * Hands deployed packages to the service as the add-on does after the deploy, from just behind the licence check
     * (the add-on itself only does so on a request's thread).
     */
    private void indexDeployed(String repoKey, String... paths) {
        ComposerService service = context.getBean(ComposerService.class);
        for (String path : paths) {
            // The program's base URL is passed with each item so that dist URLs in the metadata
            // point back at this program.
            service.handlePackageDeployment(new ComposerPackageWorkItem(RepoPathFactory.create(repoKey, path),
                    program.url("")));
        }
    }

    /**
     * Deletes as the core does: the add-on is told before the delete, and its work starts after it.
     */
    private void deleteAsTheCoreDoes(String repoKey, String path) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // The block runs as one transaction: the deletion is queued before the undeploy, its work
        // starts only after the block, and the undeploy's status must not be an error.
        assertFalse(WorkQueueAsyncBeanPostProcessor.inTransaction(() -> {
            composer.handlePackageDeletion(repoPath);
            return repositories.undeploy(repoPath);
        }).isError());
    }

    private Map<String, Map<String, Object>> versions(String repoKey, String name) throws IOException {
        return versions(program.get("composer/" + repoKey + "/p/" + name + ".json"), name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> versions(Answer answer, String name) throws IOException {
        // Picks packages.<name> out of the answer, a map from version text to that version's
        // fields; json first requires a 200 answer.
        return (Map<String, Map<String, Object>>) ((Map<String, Object>) json(answer).get("packages")).get(name);
    }

    /**
     * The package metadata is computed asynchronously: polls until it holds that many versions.
     */
    private Map<String, Map<String, Object>> awaitVersions(String repoKey, String name, int count) throws Exception {
        // A 404, or a count still off, just means the asynchronous work has not finished, so
        // polling continues.
        await(() -> {
            Answer answer = program.get("composer/" + repoKey + "/p/" + name + ".json");
            return answer.status == 200 && versions(answer, name).size() == count;
        });
        return versions(repoKey, name);
    }

    private static void await(Check check) throws Exception {
        // Up to 200 checks 25 ms apart, about five seconds in all, before the test fails.
        for (int i = 0; i < 200; i++) {
            if (check.passes()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("not reached in time");
    }

    private interface Check {
        boolean passes() throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Answer answer) throws IOException {
        // The body is given as the failure message, so a wrong status shows what the program said.
        assertEquals(200, answer.status, answer.text);
        return JSON.readValue(answer.bytes, Map.class);
    }

    private static String composerJson(String name, String version, String description) {
        // A null version leaves the key out entirely; one author has an empty name, which indexing
        // and the UI both drop, and the psr-4 key is escaped for Java and then for JSON.
        return "{\"name\":\"" + name + "\"," + (version == null ? "" : "\"version\":\"" + version + "\",")
                + "\"description\":\"" + description + "\",\"keywords\":[\"demo\",\"greeting\"],\"license\":\"MIT\","
                + "\"authors\":[{\"name\":\"Ada Dev\"},{\"name\":\"\"}],"
                + "\"require\":{\"php\":\">=7.4\"},\"autoload\":{\"psr-4\":{\"Acme\\\\\":\"src/\"}}}";
    }

    /**
     * A .zip package: composer.json and a source file, in the folder (e.g. "greeter-1.0.0/"; "" for the root).
     */
    private static byte[] zip(String folder, String composerJson) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
            // The source file is written before composer.json, so composer.json is not the first
            // entry in the archive.
            zipEntry(zip, folder + "src/Hello.php", "<?php echo 'hello';");
            zipEntry(zip, folder + "composer.json", composerJson);
        }
        return out.toByteArray();
    }

    /**
     * A .tar.gz package: composer.json and a source file at the root.
     */
    private static byte[] tarGz(String composerJson) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so the bytes are complete once the
        // try block ends.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            for (String[] file : new String[][]{{"composer.json", composerJson}, {"src/Hello.php", "<?php"}}) {
                byte[] bytes = file[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // The size must be set before the entry is written, since the tar stream checks
                // the bytes against it.
                entry.setSize(bytes.length);
                entry.setModTime(TIME);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
        }
        return out.toByteArray();
    }

    private static void zipEntry(ZipArchiveOutputStream zip, String path, String text) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(path);
        entry.setTime(TIME);
        zip.putArchiveEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeArchiveEntry();
    }
}
