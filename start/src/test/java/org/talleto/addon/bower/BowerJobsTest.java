/*
 * Serves a Git host and a Bower registry from an UpstreamServer on 127.0.0.1. Its hosted map holds
 * the bytes for each path and its hits map counts requests. The program boots under /bower/ with
 * bower-local, a bower-remote pointing at that host, a virtual bower over both that rewrites
 * external dependencies, and a generic local repository. Tests send HTTP requests through the
 * program and compare the answers with what the host serves, and some call add-on beans and Wicket
 * components from the booted context directly. Each test gets a fresh home, host and program;
 * bowerPackage builds gzipped tarballs, pkt frames Git protocol lines and bowerJson reads
 * bower.json back.
 */
package org.talleto.addon.bower;

import org.talleto.start.WicketRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.bower.repo.interceptor.BowerVirtualInterceptor;
import org.talleto.addon.bower.web.BowerInfoPanel;
import org.talleto.addon.bower.web.config.BowerSupportConfigSection;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.UpstreamServer;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bower jobs as the program serves them: the start booted and serving its JAX-RS resources over HTTP on
 * 127.0.0.1, and a Git host with a Bower registry that the test serves on 127.0.0.1.
 */
class BowerJobsTest {

    /**
     * The object id advertised for repo1's v1.0 tag and app1's v2.0 tag, and expected back in the
     * virtual's ref listing.
     */
    private static final String TAG_COMMIT = "3333333333333333333333333333333333333333";
    /**
     * The object id advertised for repo1's master branch.
     */
    private static final String MASTER = "1111111111111111111111111111111111111111";
    /**
     * A whole header line, passed as the extra header argument of program.call for form POSTs.
     */
    private static final String FORM = "Content-Type: application/x-www-form-urlencoded";

    @TempDir
    File home;

    private UpstreamServer gitHost;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // Paths put into hosted below are served as given. url() is the base that the remote, the
        // registry URL and app1's dependency point at.
        gitHost = UpstreamServer.byUri();
        Map<String, byte[]> hosted = gitHost.hosted;
        // A Git smart-HTTP ref advertisement for repo1: a service line, a flush 0000, one pkt-line
        // per ref and a closing flush. repo1 has master and tag v1.0.
        hosted.put("/org1/repo1.git/info/refs?service=git-upload-pack", (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(MASTER + " refs/heads/master\n") + pkt(TAG_COMMIT + " refs/tags/v1.0\n") + "0000")
                .getBytes(StandardCharsets.UTF_8));
        // The archive for tag v1.0, at the path GitHub uses for tag archives, matching the GITHUB
        // provider set on the remote.
        hosted.put("/org1/repo1/archive/v1.0.tar.gz", bowerPackage("repo1", "1.0.0", "{}"));
        hosted.put("/registry/packages/jquery",
                "{\"name\":\"jquery\",\"url\":\"https://github.com/jquery/jquery-dist.git\"}".getBytes(StandardCharsets.UTF_8));
        hosted.put("/registry/packages/search/jq",
                "[{\"name\":\"jquery\",\"url\":\"git://github.com/jquery/jquery-dist.git\"}]".getBytes(StandardCharsets.UTF_8));
        String hostUrl = gitHost.url();
        // app1 has only tag v2.0. Its package depends on dep1 by a direct tarball URL on this
        // host, which is what the virtual treats as an external dependency.
        hosted.put("/org1/app1.git/info/refs?service=git-upload-pack", (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(TAG_COMMIT + " refs/tags/v2.0\n") + "0000").getBytes(StandardCharsets.UTF_8));
        hosted.put("/org1/app1/archive/v2.0.tar.gz",
                bowerPackage("app1", "2.0.0", "{\"dep1\":\"" + hostUrl + "/files/dep1.tar.gz\"}"));
        hosted.put("/files/dep1.tar.gz", bowerPackage("dep1", "0.1.0", "{}"));

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("user.admin.password", "password");
        settings.setProperty("user.admin.admin", "true");
        settings.setProperty("repo.bower-local.type", "local");
        settings.setProperty("repo.bower-local.packageType", "bower");
        settings.setProperty("repo.bower-remote.type", "remote");
        settings.setProperty("repo.bower-remote.packageType", "bower");
        // The remote fetches Git refs and archives from the host root and registry entries from
        // /registry, so these must match the paths put into hosted.
        settings.setProperty("repo.bower-remote.url", hostUrl);
        settings.setProperty("repo.bower-remote.vcs.git.provider", "GITHUB");
        settings.setProperty("repo.bower-remote.bower.registryUrl", hostUrl + "/registry");
        settings.setProperty("repo.bower.type", "virtual");
        settings.setProperty("repo.bower.packageType", "bower");
        // The virtual lists local first, then remote. External dependencies found in packages it
        // serves are fetched through bower-remote.
        settings.setProperty("repo.bower.repositories", "bower-local,bower-remote");
        settings.setProperty("repo.bower.externalDependencies.enabled", "true");
        settings.setProperty("repo.bower.externalDependencies.remoteRepo", "bower-remote");
        // A repository without the Bower package type, used by the reindex refusal.
        settings.setProperty("repo.generic-local.type", "local");
        program = new RunningProgram(settings, "/bower/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        // The program is closed before the host it fetches from.
        program.close();
        gitHost.close();
    }

    @Test
    void installsATagFromGitThroughTheRemote() throws Exception {
        // Fetching through the remote downloads the tag's archive from the host, and the bytes
        // must be the host's, unchanged.
        Answer tarball = program.get("bower-remote/binaries/org1/repo1/v1.0");
        assertEquals(200, tarball.status);
        assertArrayEquals(gitHost.hosted.get("/org1/repo1/archive/v1.0.tar.gz"), tarball.bytes);
        assertNotNull(tarball.header("ETag"));
        // Sending the first answer's ETag back as If-None-Match yields 304.
        assertEquals(304, program.call("GET", "bower-remote/binaries/org1/repo1/v1.0", null, null,
                "If-None-Match: " + tarball.header("ETag")).status);
        // An unknown tag gives 404, and its text names the missing ref and the refs the host
        // advertised, v1.0 and master.
        Answer missing = program.get("bower-remote/binaries/org1/repo1/v9.9");
        assertEquals(404, missing.status);
        assertTrue(missing.text.contains("v9.9") && missing.text.contains("v1.0")
                && missing.text.contains("master"), missing.text);
    }

    @Test
    void installsAndListsRefsThroughTheVirtual() throws Exception {
        // The virtual passes the ref listing through, so the tag's object id and name appear as
        // the host advertised them.
        Answer refs = program.get("bower/refs/org1/repo1");
        assertEquals(200, refs.status);
        assertTrue(refs.text.contains(TAG_COMMIT + " refs/tags/v1.0"), refs.text);
        Answer tarball = program.get("bower/binaries/org1/repo1/v1.0");
        assertEquals(200, tarball.status);
        assertArrayEquals(gitHost.hosted.get("/org1/repo1/archive/v1.0.tar.gz"), tarball.bytes);
    }

    @Test
    void rewritesExternalDependenciesOfPackagesServedByTheVirtual() throws Exception {
        Answer app = program.get("bower/binaries/org1/app1/v2.0");
        assertEquals(200, app.status);
        // The virtual serves a repacked package, so its bower.json is read out of the tarball
        // rather than compared byte for byte. The dep1 URL is replaced by a token built from the
        // name dep1 and the file dep1.tar.gz.
        String bowerJson = bowerJson(app.bytes);
        assertTrue(bowerJson.contains("\"dep1\" : \"$$$art-external$$$-dep1-dep1.tar.gz\""), bowerJson);
        // what the virtual interceptor answers the core describes the repacked package it saved
        InternalRepositoryService repos = context.getBean(InternalRepositoryService.class);
        RepoResource served = context.getBean(BowerVirtualInterceptor.class).onBeforeReturn(
                repos.virtualRepositoryByKey("bower"), null, repos.remoteRepositoryByKey("bower-remote")
                        .getLocalCacheRepo().getInfo("org1/app1/tags/v2.0/app1-v2.0.tar.gz"));
        assertEquals(repos.getFileInfo(served.getRepoPath()).getSize(), served.getSize());
        // The token path, with each $ percent-encoded as %24, resolves the dependency through the
        // remote; the bytes are the host's dep1 tarball, unchanged.
        Answer dependency = program.get("bower/binaries/org1/dep1/%24%24%24art-external%24%24%24-dep1-dep1.tar.gz");
        assertEquals(200, dependency.status);
        assertArrayEquals(gitHost.hosted.get("/files/dep1.tar.gz"), dependency.bytes);
    }

    @Test
    void looksUpAPackageOnceAndPointsItAtThisServer() throws Exception {
        Answer info = program.get("bower-remote/packages/jquery");
        assertEquals(200, info.status);
        assertTrue(info.text.contains("\"url\":\"art://jquery/jquery-dist\""), info.text);
        assertEquals(info.text, program.get("bower-remote/packages/jquery").text);
        // Two lookups produce one registry hit: the second, equal answer was given without asking
        // the host again.
        assertEquals(1, gitHost.hits.get("/registry/packages/jquery").get());
        assertEquals(404, program.get("bower-remote/packages/nothing").status);
    }

    @Test
    void aBlackedOutMemberIsNotAskedThroughTheVirtual() throws Exception {
        ((RealRepoDescriptor) context.getBean(InternalRepositoryService.class).repoDescriptorByKey("bower-remote"))
                .setBlackedOut(true);
        assertEquals(404, program.get("bower/packages/jquery").status);
        assertFalse(program.get("bower/packages/search/jq").text.contains("jquery"));
        // A null counter means the host never received a request for jquery's registry entry.
        assertNull(gitHost.hits.get("/registry/packages/jquery"));
    }

    @Test
    void searchesTheRegistry() throws Exception {
        Answer found = program.get("bower-remote/packages/search/jq");
        assertEquals(200, found.status);
        assertTrue(found.text.contains("art://jquery/jquery-dist"), found.text);
    }

    @Test
    void registersANameWithAnnotatePermissionOnly() throws Exception {
        String form = "name=repo1&url=https://github.com/org1/repo1.git";
        // A form POST without a user is refused with 404 and a message about annotate permission;
        // the same POST as admin registers the name with 201.
        Answer anonymous = program.call("POST", "bower-remote/packages", form, null, FORM);
        assertEquals(404, anonymous.status);
        assertTrue(anonymous.text.contains("annotate permission"), anonymous.text);
        assertEquals(201, program.call("POST", "bower-remote/packages", form, "admin", FORM).status);
        assertTrue(program.get("bower-remote/packages/repo1").text.contains("art://org1/repo1"));
    }

    @Test
    void indexesLocalPackagesAndServesThemFirst() throws Exception {
        // Stored directly through the repository service rather than over HTTP; the bower
        // properties are then expected from the reindex below.
        store("bower-local", "pkgs/mylib-2.0.0.tar.gz", bowerPackage("mylib", "2.0.0", "{}"));
        // the reindex behind the licence check: the add-on bean itself
        context.getBean(BowerAddonImpl.class).requestAsyncReindexBowerPackages("bower-local");
        PropertiesService properties = context.getBean(PropertiesService.class);
        // The reindex is asynchronous, so the test polls up to 100 times at 50 ms, about 5
        // seconds, until bower.version appears. If it never does, the assertions below fail on
        // null.
        for (int i = 0; i < 100 && properties.getProperties(
                RepoPathFactory.create("bower-local", "pkgs/mylib-2.0.0.tar.gz")).getFirst("bower.version") == null; i++) {
            Thread.sleep(50);
        }
        org.talleto.md.Properties indexed = properties.getProperties(
                RepoPathFactory.create("bower-local", "pkgs/mylib-2.0.0.tar.gz"));
        assertEquals("mylib", indexed.getFirst("bower.name"));
        assertEquals("2.0.0", indexed.getFirst("bower.version"));

        Answer info = program.get("bower/packages/mylib");
        assertTrue(info.text.contains("\"url\":\"art://bower-local/mylib\""), info.text);
        // the info URL art://bower-local/mylib resolved as Git coordinates: versions are the tags
        Answer install = program.get("bower/binaries/bower-local/mylib/2.0.0");
        assertEquals(200, install.status);
        assertArrayEquals(bowerPackage("mylib", "2.0.0", "{}"), install.bytes);
        // The download route serves the stored file by its path in the repository, with the same
        // bytes as the install route.
        Answer download = program.get("bower/download/pkgs/mylib-2.0.0.tar.gz");
        assertEquals(200, download.status);
        assertArrayEquals(bowerPackage("mylib", "2.0.0", "{}"), download.bytes);
    }

    @Test
    void reindexNeedsManageAndABowerRepository() throws Exception {
        // Anonymous gets 401, admin gets 202 for the accepted reindex, a repository that is not
        // Bower gets 400 and an unknown key gets 404.
        assertEquals(401, program.call("POST", "bower-local/reindex", "", null, FORM).status);
        assertEquals(202, program.call("POST", "bower-local/reindex", "", "admin", FORM).status);
        Answer generic = program.call("POST", "generic-local/reindex", "", "admin", FORM);
        assertEquals(400, generic.status);
        assertEquals(404, program.call("POST", "no-such-repo/reindex", "", "admin", FORM).status);
    }

    @Test
    void showsPackageMetadata() throws Exception {
        store("bower-local", "ui/widget-0.1.0.tar.gz", bowerPackage("widget", "0.1.0",
                "{\"jquery\":\"~2.1\"}"));
        BowerMetadataInfo info = context.getBean(BowerAddonImpl.class)
                .getBowerMetadata(RepoPathFactory.create("bower-local", "ui/widget-0.1.0.tar.gz"));
        assertEquals("widget", info.getBowerPkgInfo().getName());
        assertEquals("0.1.0", info.getBowerPkgInfo().getVersion());
        assertEquals("https://github.com/org1/widget", info.getBowerPkgInfo().getRepository());
        assertEquals(new BowerDependencies("jquery", "~2.1"), info.getBowerDependencies().get(0));

        // the package's info panel (rendered) and the repository's Bower section, built as the web UI builds them
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new BowerInfoPanel("bower", context.getBean(InternalRepositoryService.class)
                    .getFileInfo(RepoPathFactory.create("bower-local", "ui/widget-0.1.0.tar.gz"))));
            tester.assertLabel("bower:generalBorder:bowerName", "widget");
            // There is one dependency row, jquery, and its range ~2.1 appears in the rendered
            // markup.
            assertEquals(1, ((DataTable<?>) tester.getComponentFromLastRenderedPage(
                    "bower:dependenciesBorder:dependenciesTable")).getRowCount());
            assertTrue(tester.getLastResponseAsString().contains("~2.1"), tester.getLastResponseAsString());
            RepoDescriptor local = context.getBean(InternalRepositoryService.class).repoDescriptorByKey("bower-local");
            // The section is built with a bare form. With false as the third argument the reindex
            // control is enabled, and with true it is disabled, as the two assertions check.
            BowerSupportConfigSection section = new BowerSupportConfigSection(new Form<Void>("form"), local, false);
            // The label's text is expected to hold the repository's registry URL, ending in
            // /api/bower/bower-local.
            String url = section.get("bowerRepoUrlLabel").getDefaultModelObjectAsString();
            assertTrue(url.startsWith("Bower registry URL for this repository: http://")
                    && url.endsWith("/api/bower/bower-local"), url);
            assertTrue(section.get("reindexPackages").isEnabled());
            assertFalse(new BowerSupportConfigSection(new Form<Void>("form"), local, true).get("reindexPackages")
                    .isEnabled());
        } finally {
            tester.destroy();
        }
    }


    private void store(String repoKey, String path, byte[] content) throws IOException {
        // Writes the bytes into the named local or cache repository at the given path, passing
        // null as the third argument of store.
        context.getBean(InternalRepositoryService.class).localOrCachedRepositoryByKey(repoKey)
                .store(path, new java.io.ByteArrayInputStream(content), null);
    }

    /**
     * A tar.gz with package/bower.json, as Git hosts and Bower clients make them.
     */
    private static byte[] bowerPackage(String name, String version, String dependencies) throws IOException {
        byte[] json = ("{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"dependencies\":" + dependencies
                + ",\"repository\":\"git@github.com:org1/" + name + ".git\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream finishes the archive and the gzip stream beneath it, which is why
        // toByteArray is read only after the try block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            // A single entry named after the package, for example widget/bower.json. setModTime(0)
            // fixes its time, so a package rebuilt inside an assertion gets the same tar header as
            // the one hosted or stored.
            TarArchiveEntry entry = new TarArchiveEntry(name + "/bower.json");
            entry.setModTime(0);
            // The size must be set before putArchiveEntry and match the bytes written, or
            // commons-compress rejects the entry when it is written or closed.
            entry.setSize(json.length);
            tar.putArchiveEntry(entry);
            tar.write(json);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    private static String bowerJson(byte[] tarGz) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new java.io.ByteArrayInputStream(tarGz)))) {
            // Walks the entries until one ends in bower.json, and readAllBytes on the tar stream
            // reads only that entry's bytes. Returns null when no entry matches.
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (entry.getName().endsWith("bower.json")) {
                    return new String(tar.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String pkt(String line) {
        // Frames a Git pkt-line: four hex digits giving the length including those four, then the
        // line. For example, "# service=git-upload-pack" plus a newline is 26 characters, so the
        // prefix is 001e. length() counts chars, which equals bytes for these ASCII lines.
        return String.format("%04x", line.length() + 4) + line;
    }
}
