/*
 * Runs the npm add-on end to end against a fresh program for each test. start builds settings in a
 * temporary home, points the npm remote at an in-process upstream registry and boots; stop closes
 * both. Most tests follow one order: PUT a publish body, index the stored tarball through the
 * add-on bean, poll with awaitOk until the asynchronously built metadata is served, then read it
 * over HTTP. Other tests call beans from the boot's context directly or render Wicket components.
 * publishBody and tgz build the same package.json, so a test can rebuild an expected tarball and
 * compare it with the served bytes.
 */
package org.talleto.start;

import static org.talleto.start.TestArchives.entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.npm.NpmAddonImpl;
import org.talleto.addon.npm.NpmMetadataInfo;
import org.talleto.addon.npm.repo.cache.NpmCacheCleaner;
import org.talleto.api.repo.exception.MetadataVerificationException;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The npm add-on (054_npm over 015_npm) as the npm client uses it over HTTP: local, remote and virtual npm
 * repositories of the start, the remote over a registry the test serves on 127.0.0.1. Indexing sits behind the
 * licence check (the core reaches it through addonByType), so the tests index through the add-on's own bean.
 */
class NpmTest {

    /**
     * A new directory for each test serves as home. Stored files land under
     * home/data/repositories, which several tests check directly on disk.
     */
    @TempDir
    File home;

    private UpstreamServer upstream;
    private RunningProgram program;
    private Boot boot;

    @BeforeEach
    void start() throws Exception {
        // Each upstream request is keyed as method, space and path, the query dropped, matching
        // the keys tests put into upstream.hosted such as "GET /remote-pkg". The second function
        // answers 404 for every key.
        upstream = new UpstreamServer(
                exchange -> exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), key -> 404);
        String upstreamUrl = upstream.url();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.npm-remote.url", upstreamUrl);
        // A zero cache period makes cached remote metadata stale at once. The remote test relies
        // on this to see a changed packument on the next request.
        settings.setProperty("repo.npm-remote.retrievalCachePeriodSecs", "0");
        // These two settings give the virtual external-dependency fetching through npm-remote,
        // which theVirtualFetchesAnExternalUrlDependencyThroughTheRemote depends on.
        settings.setProperty("repo.npm.externalDependencies.enabled", "true");
        settings.setProperty("repo.npm.externalDependencies.remoteRepo", "npm-remote");
        // a local keyed like a segment of the base URL (.../api/npm/), in a virtual of its own
        settings.setProperty("repo.api.type", "local");
        settings.setProperty("repo.api.packageType", "npm");
        // npm-api has api as its only member and no external-dependency settings, which the semver
        // git test relies on.
        settings.setProperty("repo.npm-api.type", "virtual");
        settings.setProperty("repo.npm-api.packageType", "npm");
        settings.setProperty("repo.npm-api.repositories", "api");
        program = new RunningProgram(settings, "/api/npm/");
        // boot is kept so tests can take beans from its Spring context.
        boot = program.boot();
    }

    @AfterEach
    void stop() throws Exception {
        // The program goes down before the upstream it fetches from.
        program.close();
        upstream.close();
    }

    /**
     * A PUT to the virtual npm lands in npm-local, since that is where the 1.0.0 tarball is
     * indexed. The merged packument must list both versions, rewrite tarball URLs onto the
     * virtual, and answer 404 for a version that no member holds.
     */
    @Test
    void publishThenInstallThroughTheVirtualOverTwoLocals() throws Exception {
        // the virtual publishes into its default deployment repository
        assertEquals(201, program.call("PUT", "npm/hello", publishBody("hello", "1.0.0"), "admin").status);
        assertEquals(201, program.call("PUT", "npm-local2/hello", publishBody("hello", "2.0.0"), "admin").status);
        index("npm-local", "hello/-/hello-1.0.0.tgz");
        index("npm-local2", "hello/-/hello-2.0.0.tgz");

        awaitOk("npm-local/hello");
        awaitOk("npm-local2/hello");
        Answer packument = awaitOk("npm/hello");
        assertTrue(packument.text.contains("\"1.0.0\"") && packument.text.contains("\"2.0.0\""), packument.text);
        assertTrue(packument.text.contains(program.url("npm/hello/-/hello-1.0.0.tgz")), packument.text);
        // Whitespace is stripped so the check holds whether the served JSON is indented or not.
        assertTrue(packument.text.replaceAll("\\s", "").contains("\"latest\":\"2.0.0\""), packument.text);
        Answer tarball = program.get("npm/hello/-/hello-1.0.0.tgz");
        assertEquals(200, tarball.status);
        assertArrayEquals(tgz("hello", "1.0.0"), tarball.bytes);
        assertEquals(404, program.get("npm/hello/-/hello-9.9.9.tgz").status);
    }

    /**
     * The member key api equals a segment of the base path "/api/npm/", so a URL built from the
     * member's key could be mistaken for the virtual's.
     */
    @Test
    void aVersionThroughTheVirtualPointsAtTheVirtualWhateverTheMembersKey() throws Exception {
        // the member's key also stands before its own segment in the tarball URL: .../api/npm/api/keyed/-/...
        program.call("PUT", "api/keyed", publishBody("keyed", "1.0.0"), "admin");
        index("api", "keyed/-/keyed-1.0.0.tgz");
        Answer version = awaitOk("npm-api/keyed/1.0.0");
        // The surrounding quotes make the whole dist.tarball value equal the virtual's URL, not
        // merely contain it.
        assertTrue(version.text.contains("\"" + program.url("npm-api/keyed/-/keyed-1.0.0.tgz") + "\""), version.text);
        assertArrayEquals(tgz("keyed", "1.0.0"), program.get("npm-api/keyed/-/keyed-1.0.0.tgz").bytes);
    }

    /**
     * The upstream packument points its tarball at the upstream. The remote must serve its own URL
     * instead, cache the tarball under npm-remote-cache, and pass an upstream 404 through.
     */
    @Test
    void aRemoteRepositoryFetchesOnlyFromItsRegistryAndIndexesWhatItCaches() throws Exception {
        String upstreamUrl = upstream.url();
        upstream.hosted.put("GET /remote-pkg", ("{\"name\":\"remote-pkg\",\"dist-tags\":{\"latest\":\"1.0.0\"},\"versions\":{\"1.0.0\":"
                + "{\"name\":\"remote-pkg\",\"version\":\"1.0.0\",\"dist\":{\"tarball\":\"" + upstreamUrl
                + "/remote-pkg/-/remote-pkg-1.0.0.tgz\"}}}}").getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put("GET /remote-pkg/-/remote-pkg-1.0.0.tgz", tgz("remote-pkg", "1.0.0"));

        Answer packument = program.get("npm-remote/remote-pkg");
        assertEquals(200, packument.status, packument.text);
        assertTrue(packument.text.contains(program.url("npm-remote/remote-pkg/-/remote-pkg-1.0.0.tgz")),
                packument.text);
        Answer tarball = program.get("npm-remote/remote-pkg/-/remote-pkg-1.0.0.tgz");
        assertArrayEquals(tgz("remote-pkg", "1.0.0"), tarball.bytes);
        assertTrue(new File(home, "data/repositories/npm-remote-cache/remote-pkg/-/remote-pkg-1.0.0.tgz").isFile());
        assertEquals(404, program.get("npm-remote/missing-pkg").status);
        // with the cache period passed, the cached metadata (.npm/**/package.json) expires but a tarball does not
        upstream.hosted.put("GET /remote-pkg", new String(upstream.hosted.get("GET /remote-pkg"), StandardCharsets.UTF_8)
                .replace("\"latest\":\"1.0.0\"", "\"latest\":\"1.0.1\"").getBytes(StandardCharsets.UTF_8));
        // Upstream now serves different tarball bytes. The next read still returns the original
        // archive, showing the tarball is served from the cache rather than refetched.
        upstream.hosted.put("GET /remote-pkg/-/remote-pkg-1.0.0.tgz", new byte[]{1, 2, 3});
        assertTrue(program.get("npm-remote/remote-pkg").text.replaceAll("\\s", "")
                .contains("\"latest\":\"1.0.1\""));
        assertArrayEquals(tgz("remote-pkg", "1.0.0"),
                program.get("npm-remote/remote-pkg/-/remote-pkg-1.0.0.tgz").bytes);
        // publishing into a remote is refused
        assertEquals(400, program.call("PUT", "npm-remote/hello", publishBody("hello", "1.0.0"), "admin").status);
    }

    /**
     * app depends on dep by a plain URL on the upstream. dep's own dependencies are "{}", so
     * fetching it pulls in nothing further.
     */
    @Test
    void theVirtualFetchesAnExternalUrlDependencyThroughTheRemote() throws Exception {
        String url = upstream.url() + "/files/dep-1.0.0.tgz";
        upstream.hosted.put("GET /files/dep-1.0.0.tgz", tgz("dep", "1.0.0", "{}"));
        program.call("PUT", "npm-local/app", publishBody("app", "1.0.0", "{\"dep\":\"" + url + "\"}"), "admin");
        index("npm-local", "app/-/app-1.0.0.tgz");
        awaitOk("npm-local/app");
        Answer packument = program.get("npm/app");
        // The URL dependency is rewritten to name, hyphen, file name and a suffix: "dep" + "-" +
        // "dep-1.0.0.tgz" + "-art-external". The same name marks the cached file under _external.
        assertTrue(packument.text.replaceAll("\\s", "").contains("\"dep\":\"dep-dep-1.0.0.tgz-art-external\""),
                packument.text);
        RepoPath cached = RepoPathFactory.create("npm-remote-cache", "_external/dep-dep-1.0.0.tgz");
        assertArrayEquals(tgz("dep", "1.0.0", "{}"), java.nio.file.Files.readAllBytes(
                new File(home, "data/repositories/" + cached.toPath()).toPath()));
        // The cached file's externalUrl property records where it came from.
        assertEquals(url, boot.getContext().getBean(org.talleto.api.properties.PropertiesService.class)
                .getProperties(cached).getFirst("externalUrl"));
    }

    @Test
    void aSemverGitDependencyOfAVirtualWithoutExternalDependencySettingsIsLeftAsItIs() {
        // npm-api has no external-dependency settings: the fetcher downloads nothing and looks nothing up
        org.talleto.descriptor.repo.VirtualRepoDescriptor noSettings = boot.getContext()
                .getBean(InternalRepositoryService.class).virtualRepoDescriptorByKey("npm-api");
        // fetch() answers false here, meaning the dependency was not fetched.
        assertFalse(org.talleto.addon.npm.repo.remote.external.NpmDependencyFetcherFactory.create(noSettings,
                "git+https://github.com/someone/dep.git#semver:^1.0.0", "dep").fetch());
    }

    /**
     * The DELETE path carries "/-rev/1" as an unpublish does. Going through the virtual, it must
     * remove the file from the npm-local member on disk.
     */
    @Test
    void unpublishesAVersionThroughTheVirtual() throws Exception {
        program.call("PUT", "npm-local/gone", publishBody("gone", "1.0.0"), "admin");
        index("npm-local", "gone/-/gone-1.0.0.tgz");
        awaitOk("npm-local/gone");
        assertEquals(200, program.call("DELETE", "npm/gone/-/gone-1.0.0.tgz/-rev/1", null, "admin").status);
        assertFalse(new File(home, "data/repositories/npm-local/gone/-/gone-1.0.0.tgz").exists());
    }

    @Test
    void setsAndRemovesDistTags() throws Exception {
        program.call("PUT", "npm-local/tagged", publishBody("tagged", "1.0.0"), "admin");
        index("npm-local", "tagged/-/tagged-1.0.0.tgz");
        awaitOk("npm-local/tagged");
        // The body is a JSON string, the quoted version. Setting a tag answers 201, removing it
        // 200, and afterwards no tag named beta remains anywhere in the list.
        assertEquals(201, program.call("PUT", "npm-local/-/package/tagged/dist-tags/beta", "\"1.0.0\"", "admin")
                .status);
        assertTrue(program.get("npm-local/-/package/tagged/dist-tags").text.contains("\"beta\":\"1.0.0\""));
        assertEquals(200, program.call("DELETE", "npm-local/-/package/tagged/dist-tags/beta", null, "admin").status);
        assertFalse(program.get("npm-local/-/package/tagged/dist-tags").text.contains("beta"));
    }

    /**
     * The virtual's search must merge a hit from npm-local with one from the remote registry.
     */
    @Test
    void searchesTheVirtualsLocalsAndRemote() throws Exception {
        program.call("PUT", "npm-local/findme", publishBody("findme", "1.0.0"), "admin");
        index("npm-local", "findme/-/findme-1.0.0.tgz");
        awaitOk("npm-local/findme");
        // The upstream key drops the query, so this entry answers "/-/v1/search" whatever text and
        // size are sent.
        upstream.hosted.put("GET /-/v1/search", ("{\"objects\":[{\"package\":{\"name\":\"findme-remote\",\"version\":\"3.0.0\"}}],"
                + "\"total\":1}").getBytes(StandardCharsets.UTF_8));
        Answer found = program.get("npm/-/v1/search?text=findme&size=20");
        assertEquals(200, found.status);
        assertTrue(found.text.contains("\"findme\"") && found.text.contains("findme-remote"), found.text);
    }

    @Test
    void logsInAndOutAndTellsWhoIsLoggedIn() throws Exception {
        Answer login = program.call("PUT", "npm/-/user/org.couchdb.user:admin", "{\"name\":\"admin\",\"password\":\"password\"}", null);
        assertEquals(201, login.status);
        // The regex matches the whole text and keeps only the token value. If no token field is
        // present, the text comes back unchanged and the whoami check fails.
        String token = login.text.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        assertEquals("{\"username\":\"admin\"}", program.call("GET", "npm/-/whoami", null, "Bearer " + token).text);
        assertEquals(401, program.call("PUT", "npm/-/user/org.couchdb.user:admin", "{\"name\":\"admin\",\"password\":\"no\"}", null).status);
        assertEquals(400, program.get("npm/-/whoami").status);
        assertEquals(200, program.call("DELETE", "npm/-/user/token/" + token, null, "admin").status);
        assertEquals(401, program.call("GET", "npm/-/whoami", null, "Bearer " + token).status);
    }

    @Test
    void givesTheNpmrcAuthSnippet() throws Exception {
        Answer auth = program.call("GET", "auth", null, "admin");
        assertEquals("_auth = " + Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8))
                + "\nalways-auth = true\nemail = admin@example.com\n", auth.text);
        assertTrue(program.call("GET", "npm/auth/myscope", null, "admin").text.contains("@myscope:registry="));
        assertEquals(400, program.get("auth").status);
    }

    @Test
    void auditsThroughTheVirtualFromTheRemoteRegistry() throws Exception {
        upstream.hosted.put("POST /-/npm/v1/security/audits", "{\"advisories\":{},\"metadata\":{\"vulnerabilities\":{}}}"
                .getBytes(StandardCharsets.UTF_8));
        // the virtual finds its audit provider by a quick audit of each remote
        upstream.hosted.put("POST /-/npm/v1/security/audits/quick", "{}".getBytes(StandardCharsets.UTF_8));
        Answer report = program.call("POST", "npm/-/npm/v1/security/audits", "{\"name\":\"app\",\"requires\":{}}",
                "admin");
        assertEquals(200, report.status, report.text);
        assertTrue(report.text.contains("advisories"), report.text);
        // A local repository has no audit endpoint, so the same request to npm-local answers 404.
        assertEquals(404, program.call("POST", "npm-local/-/npm/v1/security/audits", "{}", "admin").status);
    }

    @Test
    void reindexRebuildsThePackageMetadata() throws Exception {
        program.call("PUT", "npm-local/again", publishBody("again", "1.0.0"), "admin");
        // No index() call follows this publish, so the packument only appears once the reindex
        // runs. Over HTTP the reindex is accepted with 202 for admin and refused with 403 for
        // deployer.
        Answer scheduled = program.call("POST", "npm-local/reindex", "", "admin");
        assertEquals(202, scheduled.status, scheduled.text);
        assertEquals(403, program.call("POST", "npm-local/reindex", "", "deployer").status);
        // behind the licence check: the add-on's own reindex
        boot.getContext().getBean(NpmAddonImpl.class).reindexAsync(RepoPathFactory.create("npm-local", ""));
        assertTrue(awaitOk("npm-local/again").text.contains("\"1.0.0\""));
    }

    @Test
    void refusesAPackageJsonWithoutName() {
        VfsFile packageJson = vfsFile("npm-local", "bad/package.json", "{\"version\":\"1.0.0\"}");
        MutableStatusHolder status = new MutableStatusHolder();
        MetadataVerificationException refused = assertThrows(MetadataVerificationException.class, () ->
                boot.getContext().getBean(NpmAddonImpl.class).validateNpmPackageJson(packageJson, status));
        assertTrue(refused.getMessage().endsWith("missing 'name' attribute value"), refused.getMessage());
        MutableStatusHolder broken = new MutableStatusHolder();
        assertThrows(MetadataVerificationException.class, () -> boot.getContext().getBean(NpmAddonImpl.class)
                .validateNpmPackageJson(vfsFile("npm-local", "bad/package.json", "{not json"), broken));
        assertEquals(409, broken.getStatusCode());
    }

    @Test
    void showsThePackageAndItsReadme() throws Exception {
        // No index() call precedes these reads; the name, version, left-pad dependency and README
        // all come from the tarball tgz builds.
        program.call("PUT", "npm-local/shown", publishBody("shown", "1.2.0"), "admin");
        NpmAddonImpl addon = boot.getContext().getBean(NpmAddonImpl.class);
        NpmMetadataInfo info = addon.getNpmMetaDataInfo(RepoPathFactory.create("npm-local", "shown/-/shown-1.2.0.tgz"));
        assertEquals("shown", info.getNpmInfo().getName());
        assertEquals("1.2.0", info.getNpmInfo().getVersion());
        assertEquals("left-pad", info.getDependencies().get(0).getName());
        assertEquals("# shown\n", addon.getReadme("npm-local/shown/-/shown-1.2.0.tgz"));
    }

    @Test
    void cleansExpiredItemsFromTheVirtualCache() throws Exception {
        InternalRepositoryService repositories = boot.getContext().getBean(InternalRepositoryService.class);
        repositories.saveFileInternal(RepoPathFactory.create("npm", ".npm/old/package.json"),
                new java.io.ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        File old = new File(home, "data/repositories/npm/.npm/old/package.json");
        // setLastModified is asserted because the test means nothing if the filesystem keeps the
        // new timestamp.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
        repositories.saveFileInternal(RepoPathFactory.create("npm", ".npm/new/package.json"),
                new java.io.ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        NpmCacheCleaner cleaner = boot.getContext().getBean(NpmCacheCleaner.class);
        assertTrue(cleaner.shouldRun(repositories.virtualRepositoryByKey("npm")));
        assertEquals(1, cleaner.cleanCache(repositories.virtualRepositoryByKey("npm")));
        assertFalse(old.exists());
        assertTrue(new File(home, "data/repositories/npm/.npm/new/package.json").exists());
    }

    /**
     * For npm-local the panel gives both the set-registry and publish commands. For
     * npm-remote-cache it points at the remote's key npm-remote and offers no publish.
     */
    @Test
    void theDistributionPanelGivesTheRegistrySetup() {
        WicketTester tester = WicketRequest.tester(boot.getContext());
        try {
            tester.startComponentInPage(new org.talleto.addon.npm.web.dist.NpmDistributionManagementPanel("npm",
                    RepoPathFactory.create("npm-local", "")));
            String local = tester.getLastResponseAsString();
            assertTrue(local.contains("npm config set registry http://localhost") && local.contains("/api/npm/npm-local")
                    && local.contains("npm publish --registry"), local);
            String cache = new org.talleto.addon.npm.web.dist.NpmDistributionManagementPanel("npm",
                    RepoPathFactory.create("npm-remote-cache", "")).get("distributionManagementContainer")
                    .getDefaultModelObjectAsString();
            assertTrue(cache.contains("/api/npm/npm-remote") && !cache.contains("publish"), cache);
        } finally {
            // destroy runs in finally so a failed assertion still tears down the tester.
            tester.destroy();
        }
    }

    /**
     * The labels come from the package.json tgz writes: the name, the version and the description
     * "the viewed package".
     */
    @Test
    void theInfoPanelShowsThePackage() throws Exception {
        program.call("PUT", "npm-local/viewed", publishBody("viewed", "3.1.0"), "admin");
        FileInfo tarball = boot.getContext().getBean(InternalRepositoryService.class)
                .getFileInfo(RepoPathFactory.create("npm-local", "viewed/-/viewed-3.1.0.tgz"));
        WicketTester tester = WicketRequest.tester(boot.getContext());
        try {
            tester.startComponentInPage(new org.talleto.addon.npm.web.NpmInfoPanel("info", tarball));
            tester.assertLabel("info:generalBorder:name", "viewed");
            tester.assertLabel("info:generalBorder:version", "3.1.0");
            tester.assertLabel("info:generalBorder:description", "the viewed package");
            assertTrue(tester.getLastResponseAsString().contains("left-pad"), tester.getLastResponseAsString());
        } finally {
            tester.destroy();
        }
    }

    @Test
    void showsThePackagesKeywordsAsPlainText() throws Exception {
        // the package.json's keywords follow its dependencies
        program.call("PUT", "npm-local/worded", publishBody("worded", "1.0.0", "{},\"keywords\":[\"web\",\"cli\"]"), "admin");
        RepoPath tarball = RepoPathFactory.create("npm-local", "worded/-/worded-1.0.0.tgz");
        assertEquals("web, cli", boot.getContext().getBean(NpmAddonImpl.class).getNpmMetaDataInfo(tarball).getNpmInfo()
                .getKeywords());
        WicketTester tester = WicketRequest.tester(boot.getContext());
        try {
            tester.startComponentInPage(new org.talleto.addon.npm.web.NpmInfoPanel("info",
                    boot.getContext().getBean(InternalRepositoryService.class).getFileInfo(tarball)));
            tester.assertLabel("info:generalBorder:keywords", "web, cli");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void theConfigSectionShowsTheRegistryUrlAndOffersReindex() {
        InternalRepositoryService repositories = boot.getContext().getBean(InternalRepositoryService.class);
        WicketRequest.run(boot.getContext(), () -> {
            org.apache.wicket.markup.html.form.Form<Void> form = new org.apache.wicket.markup.html.form.Form<>("form");
            org.talleto.addon.npm.web.config.NpmSupportConfigSection local =
                    new org.talleto.addon.npm.web.config.NpmSupportConfigSection(form,
                            repositories.repoDescriptorByKey("npm-local"), false);
            String url = local.get("npmRepoUrlLabel").getDefaultModelObjectAsString();
            assertTrue(url.startsWith("Npm registry URL for this repository: http://") && url.endsWith("/api/npm/npm-local"),
                    url);
            assertTrue(local.get("recalculateIndex").isVisible() && local.get("recalculateIndex").isEnabled());
            org.talleto.addon.npm.web.config.NpmSupportConfigSection remote =
                    new org.talleto.addon.npm.web.config.NpmSupportConfigSection(form,
                            repositories.repoDescriptorByKey("npm-remote"), false);
            assertFalse(remote.get("recalculateIndex").isVisible());
        });
    }

    /**
     * Indexes a deployed tarball the way the core's storage interceptor would, from just behind the licence check.
     */
    private void index(String repoKey, String path) {
        // The tarball must already be stored by an earlier PUT, since getFileInfo reads the stored
        // file. An empty set is passed as the second argument.
        FileInfo info = boot.getContext().getBean(InternalRepositoryService.class)
                .getFileInfo(RepoPathFactory.create(repoKey, path));
        boot.getContext().getBean(NpmAddonImpl.class).addNpmPackage(info, Collections.emptySet());
    }

    /**
     * Metadata is computed asynchronously: polls until the document is served.
     */
    private Answer awaitOk(String path) throws Exception {
        // The loop polls up to 100 times, 50 ms apart, so about five seconds. On timeout, fail
        // reports the last status and body.
        Answer answer = null;
        for (int i = 0; i < 100; i++) {
            answer = program.get(path);
            if (answer.status == 200) {
                return answer;
            }
            Thread.sleep(50);
        }
        fail(path + " answered " + answer.status + ": " + answer.text);
        return answer;
    }

    private static String publishBody(String name, String version) throws IOException {
        // The default dependency on left-pad is what the metadata and panel tests look for.
        return publishBody(name, version, "{\"left-pad\":\"^1.0.0\"}");
    }

    private static String publishBody(String name, String version, String dependencies) throws IOException {
        // For ("hello", "1.0.0") the attachment is named "hello-1.0.0.tgz", and the tests then
        // find the stored file at hello/-/hello-1.0.0.tgz.
        String tarball = name + "-" + version + ".tgz";
        // The document carries _id, name, dist-tags.latest, a single version entry and the Base64
        // tarball under _attachments. Its dist.tarball host is localhost, while served packuments
        // carry the program's URL, as the tests assert.
        return "{\"_id\":\"" + name + "\",\"name\":\"" + name + "\",\"dist-tags\":{\"latest\":\"" + version + "\"},"
                + "\"versions\":{\"" + version + "\":{\"name\":\"" + name + "\",\"version\":\"" + version + "\","
                + "\"dist\":{\"tarball\":\"http://localhost/" + name + "/-/" + tarball + "\"}}},"
                + "\"_attachments\":{\"" + tarball + "\":{\"content_type\":\"application/octet-stream\",\"data\":\""
                + Base64.getEncoder().encodeToString(tgz(name, version, dependencies)) + "\"}}}";
    }

    private static byte[] tgz(String name, String version) throws IOException {
        return tgz(name, version, "{\"left-pad\":\"^1.0.0\"}");
    }

    /**
     * A package tarball: package/package.json (with the dependencies) and package/README.md.
     */
    private static byte[] tgz(String name, String version, String dependencies) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so out holds the complete archive
        // only after this block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
            // dependencies is spliced in verbatim as raw JSON, which lets a caller append further
            // package.json fields after it.
            entry(tar, "package/package.json", "{\"name\":\"" + name + "\",\"version\":\"" + version + "\","
                    + "\"description\":\"the " + name + " package\",\"dependencies\":" + dependencies + "}");
            entry(tar, "package/README.md", "# " + name + "\n");
        }
        return out.toByteArray();
    }

    /**
     * A minimal VfsFile over a string. Each getStream call returns a new stream, so the content
     * can be read more than once.
     */
    private static VfsFile vfsFile(String repoKey, String path, String content) {
        return new VfsFile() {
            @Override
            public InputStream getStream() {
                return new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public long length() {
                return content.length();
            }

            @Override
            public RepoPath getRepoPath() {
                return RepoPathFactory.create(repoKey, path);
            }
        };
    }
}
