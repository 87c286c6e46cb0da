/*
 * Boots the program once per test against a local Git host, then drives the CocoaPods REST
 * endpoints of a local and a remote pods repository over HTTP. Upstream content is registered
 * before boot, because the settings point the remote repository and its Specs repo at the host's
 * URL. Local tests upload pod tarballs with PUT and then index them by calling the add-on bean
 * directly. Index answers are gzipped tars, which `entries` unpacks into a map from path to text
 * for the assertions. The helpers build tar.gz archives and Git smart-HTTP ref advertisements that
 * the host serves as static bodies.
 */
package org.talleto.addon.cocoapods;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.cocoapods.rest.index.PodsIndexStreamerConstants.PodsArchiveType;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.TestArchives;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CocoaPods jobs as the program serves them: the start booted and serving its JAX-RS resources over HTTP on
 * 127.0.0.1, and a Git host with a Specs repository that the test serves on 127.0.0.1. Indexing sits behind the licence
 * check: it is run on the add-on bean taken from the context by its own class.
 */
class CocoaPodsJobsTest {

    /**
     * Forty hex digits, the length of a SHA-1 object id, so each advertised ref line has the shape
     * a Git client expects.
     */
    private static final String MASTER = "1111111111111111111111111111111111111111";
    private static final String TAG_COMMIT = "3333333333333333333333333333333333333333";
    /**
     * A Ruby-DSL spec whose tag is built by interpolation; its exact text is compared again in the
     * unmodified index, so any edit here must still match that comparison.
     */
    private static final String FOO_SPEC = "Pod::Spec.new do |s|\n  s.name = 'Foo'\n  s.version = '1.0.0'\n"
            + "  s.license = { :type => 'MIT' }\n"
            + "  s.source = { :git => 'https://github.com/org1/Foo.git', :tag => \"v#{s.version}\" }\nend\n";
    /**
     * A JSON spec; Bar's archive holds it at the archive root with no enclosing folder, unlike
     * Foo's.
     */
    private static final String BAR_SPEC = "{\n  \"name\": \"Bar\",\n  \"version\": \"2.1.0\",\n  \"source\": {\n"
            + "    \"git\": \"https://github.com/org1/Bar.git\",\n    \"tag\": \"2.1.0\"\n  }\n}\n";
    /**
     * Baz appears both inside the remote Specs archive and as the tag archive at org2/Baz, so both
     * the remote index and the remote pod download can find it.
     */
    private static final String BAZ_SPEC = "{\n  \"name\": \"Baz\",\n  \"version\": \"0.3.0\",\n  \"source\": {\n"
            + "    \"git\": \"https://github.com/org2/Baz.git\",\n    \"tag\": \"0.3.0\"\n  }\n}\n";
    /**
     * A DSL spec that names its block variable spec and derives the tag from the version; no pod
     * archive is hosted for Qux, so only its index rewrite is checked.
     */
    private static final String QUX_SPEC = "Pod::Spec.new do |spec|\n  spec.name = 'Qux'\n  spec.version = '1.1'\n"
            + "  spec.source = { :git => 'https://github.com/org2/Qux.git', :tag => spec.version.to_s }\nend\n";

    /**
     * A fresh directory for each test, used as the program home so stored repositories never carry
     * over between tests.
     */
    @TempDir
    File home;

    private UpstreamServer gitHost;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private CocoaPodsAddonImpl addon;
    private InternalRepositoryService repoService;
    private byte[] foo;
    private byte[] bar;

    @BeforeEach
    void start() throws Exception {
        gitHost = UpstreamServer.byUri();
        // The key includes the query string, so the host must match the full request URI the
        // remote repository sends for ref discovery.
        gitHost.hosted.put("/CocoaPods/Specs.git/info/refs?service=git-upload-pack", refs(MASTER + " refs/heads/master"));
        gitHost.hosted.put("/CocoaPods/Specs/archive/master.tar.gz", archive(
                "Specs-master/Specs/Baz/0.3.0/Baz.podspec.json", BAZ_SPEC,
                "Specs-master/Specs/Qux/1.1/Qux.podspec", QUX_SPEC, "Specs-master/README.md", "specs\n"));
        gitHost.hosted.put("/org2/Baz.git/info/refs?service=git-upload-pack",
                refs(MASTER + " refs/heads/master", TAG_COMMIT + " refs/tags/0.3.0"));
        gitHost.hosted.put("/org2/Baz/archive/0.3.0.tar.gz", archive("Baz-0.3.0/Baz.podspec.json", BAZ_SPEC));

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // The trailing slash lets the remote repository append paths such as org2/Baz/archive/...
        // directly to this URL.
        settings.setProperty("repo.pods-remote.url", gitHost.url() + "/");
        settings.setProperty("repo.pods-remote.cocoaPods.specsRepoUrl", gitHost.url() + "/CocoaPods/Specs.git");
        // Zero makes the cached Specs index expire at once; the expiry test depends on this to see
        // the master archive fetched twice.
        settings.setProperty("repo.pods-remote.retrievalCachePeriodSecs", "0");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(CocoaPodsAddonImpl.class);
        repoService = context.getBean(InternalRepositoryService.class);
        // Foo keeps its files under a top-level folder, while Bar keeps them at the root, so
        // indexing is exercised with both archive layouts.
        foo = archive("Foo-1.0.0/Foo.podspec", FOO_SPEC, "Foo-1.0.0/Classes/Foo.swift", "class Foo {}\n");
        bar = archive("Bar.podspec.json", BAR_SPEC, "Sources/Bar.m", "// Bar\n");
    }

    /**
     * The program is closed before the Git host so that it stops calling the upstream first.
     */
    @AfterEach
    void stop() throws Exception {
        program.close();
        gitHost.close();
    }

    @Test
    void servesTheSpecsIndexOfALocalWithSourcesRewrittenToThisServer() throws Exception {
        deployAndIndex("Foo/Foo-1.0.0.tar.gz", foo);
        deployAndIndex("Bar/Bar-2.1.0.tgz", bar);

        Answer index = program.call("GET", "api/pods/pods-local/index/fetchIndex", null, "admin");
        assertEquals(200, index.status);
        // Rewritten entries carry a Specs/ prefix, while the unmodified index further down has
        // none.
        Map<String, String> specs = entries(index.bytes);
        assertEquals(2, specs.size(), specs.toString());
        // Local pods are rewritten to the pkg endpoint by name and version, for example
        // .../pod/pkg/Foo/1.0.0.
        String base = program.url("api/pods/pods-local/pod/pkg/");
        assertTrue(specs.get("Specs/Foo/1.0.0/Foo.podspec").contains(
                "s.source = { :http => \"" + base + "Foo/1.0.0\", :type => 'tgz'}\n  end"), specs.toString());
        assertTrue(specs.get("Specs/Bar/2.1.0/Bar.podspec.json").contains("\"http\": \"" + base + "Bar/2.1.0\""),
                specs.toString());
        // The rewrite replaces the git source entirely, so no trace of the original host remains
        // in the JSON.
        assertFalse(specs.get("Specs/Bar/2.1.0/Bar.podspec.json").contains("github"));

        Answer unmodified = program.call("GET", "api/pods/pods-local/index/fetchIndex?doNotModifyIndex=true", null,
                "admin");
        // Map.equals ignores order, so the check holds whichever pod the index lists first.
        assertEquals(Map.of("Foo/1.0.0/Foo.podspec", FOO_SPEC, "Bar/2.1.0/Bar.podspec.json", BAR_SPEC),
                entries(unmodified.bytes));
    }

    @Test
    void downloadsPodsByNameAndVersionOrByGitCoordinates() throws Exception {
        deployAndIndex("Foo/Foo-1.0.0.tar.gz", foo);
        deployAndIndex("Bar/Bar-2.1.0.tgz", bar);

        assertArrayEquals(foo, program.call("GET", "api/pods/pods-local/pod/pkg/Foo/1.0.0", null, "admin").bytes);
        // Foo's tag "v#{s.version}" is read as v1.0.0
        assertArrayEquals(foo, program.call("GET", "api/pods/pods-local/pod/git/org1/Foo/v1.0.0", null, "admin").bytes);
        assertArrayEquals(bar, program.call("GET", "api/pods/pods-local/pod/git/org1/Bar/2.1.0", null, "admin").bytes);

        // No 9.9 version was deployed, so the lookup by name and version fails with the exact
        // message asserted below.
        Answer missing = program.call("GET", "api/pods/pods-local/pod/pkg/Foo/9.9", null, "admin");
        assertEquals(404, missing.status);
        assertEquals("Pod 'Foo':'9.9' not found.", missing.text);
    }

    @Test
    void answersGitRefsAndTagDownloadsFromThePodsVersions() throws Exception {
        deployAndIndex("Foo/Foo-1.0.0.tar.gz", foo);
        // The replace changes only the version line, because the tag is interpolated from the
        // version rather than written out.
        deployAndIndex("Foo/Foo-1.1.0.tar.gz", archive("Foo.podspec", FOO_SPEC.replace("1.0.0", "1.1.0")));

        Answer refs = program.call("GET", "api/pods/pods-local/refs/org1/Foo", null, "admin");
        assertEquals(200, refs.status);
        // Tags are listed by bare version (1.0.0), not by the interpolated v-prefixed tag the
        // podspec declares.
        assertTrue(refs.text.contains(" refs/tags/1.0.0") && refs.text.contains(" refs/tags/1.1.0"), refs.text);
        assertArrayEquals(foo, program.call("GET", "api/pods/pods-local/downloadTag/org1/Foo/1.0.0", null, "admin").bytes);
        Answer unknown = program.call("GET", "api/pods/pods-local/refs/org1/Nope", null, "admin");
        assertEquals(404, unknown.status);
        // The assertion pins the exact text the server returns, including its spacing and the
        // empty version.
        assertEquals("Pod under'org1/Nope':'' not found.", unknown.text);
    }

    @Test
    void servesTheSpecsIndexAndPodsOfTheGitHostThroughTheRemote() throws Exception {
        Answer index = program.call("GET", "api/pods/pods-remote/index/fetchIndex", null, "admin");
        assertEquals(200, index.status);
        // The Specs archive holds three files, but README.md is not a podspec, so the index has
        // two entries.
        Map<String, String> specs = entries(index.bytes);
        // Remote pods are rewritten to the git endpoint keyed by organisation, name and version,
        // unlike the pkg endpoint of the local repository.
        String base = program.url("api/pods/pods-remote/pod/git/");
        assertEquals(2, specs.size(), specs.toString());
        assertTrue(specs.get("Specs/Baz/0.3.0/Baz.podspec.json").contains("\"http\": \"" + base + "org2/Baz/0.3.0\""),
                specs.toString());
        assertTrue(specs.get("Specs/Qux/1.1/Qux.podspec").contains(":http => \"" + base + "org2/Qux/1.1\""),
                specs.toString());

        Answer pod = program.call("GET", "api/pods/pods-remote/pod/git/org2/Baz/0.3.0", null, "admin");
        // The pod is passed through byte for byte from the hosted tag archive.
        assertArrayEquals(gitHost.hosted.get("/org2/Baz/archive/0.3.0.tar.gz"), pod.bytes);
        // behind the licence check: the cached pod gets the properties of its podspec
        RepoPath cached = RepoPathFactory.create("pods-remote-cache", "org2/Baz/tags/0.3.0/Baz-0.3.0.tar.gz");
        addon.cachePodProperties(repoService.getFileInfo(cached));
        org.talleto.md.Properties properties = context.getBean(org.talleto.api.properties.PropertiesService.class)
                .getProperties(cached);
        assertEquals("Baz", properties.getFirst("pods.name"));
        assertEquals("org2", properties.getFirst("pods.git.org"));
        assertEquals("0.3.0", properties.getFirst("pods.git.version"));
        // No 9.9 archive is hosted, so the upstream lookup fails and the not-found message is
        // returned.
        Answer missing = program.call("GET", "api/pods/pods-remote/pod/git/org2/Baz/9.9", null, "admin");
        assertEquals(404, missing.status);
        assertEquals("Pod 'Baz':'9.9' not found.", missing.text);
    }

    @Test
    void aRemoteSpecWithoutAClosingEndKeepsTheLaterSpecsInTheIndex() throws Exception {
        String aaa = "Pod::Spec.new do |s|\n  s.name = 'Aaa'\n  s.version = '1.0'\n"
                + "  s.source = { :git => 'https://github.com/org1/Aaa.git', :tag => '1.0' }\nend # Aaa\n";
        // Replacing the hosted archive works without a restart because the index is fetched lazily
        // and never kept, given the zero cache period.
        gitHost.hosted.put("/CocoaPods/Specs/archive/master.tar.gz", archive(
                "Specs-master/Specs/Aaa/1.0/Aaa.podspec", aaa,
                "Specs-master/Specs/Baz/0.3.0/Baz.podspec.json", BAZ_SPEC,
                "Specs-master/Specs/Qux/1.1/Qux.podspec", QUX_SPEC));
        Answer index = program.call("GET", "api/pods/pods-remote/index/fetchIndex", null, "admin");
        assertEquals(200, index.status);
        assertEquals(Set.of("Specs/Aaa/1.0/Aaa.podspec", "Specs/Baz/0.3.0/Baz.podspec.json",
                "Specs/Qux/1.1/Qux.podspec"), entries(index.bytes).keySet());
    }

    @Test
    void theCachedSpecsIndexExpiresAndACachedPodIsServedFromTheCache() throws Exception {
        // Two rounds: the index is fetched again each time, but the pod is downloaded once and the
        // second request is answered from the cache.
        for (int i = 0; i < 2; i++) {
            assertEquals(200, program.call("GET", "api/pods/pods-remote/index/fetchIndex", null, "admin").status);
            assertEquals(200, program.call("GET", "api/pods/pods-remote/pod/git/org2/Baz/0.3.0", null, "admin").status);
        }
        assertEquals(2, gitHost.hits.get("/CocoaPods/Specs/archive/master.tar.gz").get());
        assertEquals(1, gitHost.hits.get("/org2/Baz/archive/0.3.0.tar.gz").get());
    }

    @Test
    void refusesToPushSpecs() throws Exception {
        Answer local = program.call("PUT", "api/pods/pods-local/index/pushSpec/Foo/1.0.0", null, "admin");
        assertEquals(400, local.status);
        assertEquals("Pushing specs is currently disabled to local repo ", local.text);
        Answer remote = program.call("POST", "api/pods/pods-remote/index/modifySpec/Foo/1.0.0", BAR_SPEC, "admin");
        assertEquals(400, remote.status);
        assertEquals("Unsupported operation: push a spec to remote repo", remote.text);
    }

    @Test
    void tellsThePodArchiveTypeByItsFileName() {
        assertEquals(PodsArchiveType.TAR, PodsArchiveType.fromFileExt("Foo-1.0.0.tar"));
        assertEquals(PodsArchiveType.TGZ, PodsArchiveType.fromFileExt("Foo-1.0.0.tar.gz"));
        assertEquals(PodsArchiveType.TBZ, PodsArchiveType.fromFileExt("Foo-1.0.0.tar.bz2"));
    }

    @Test
    void reindexRebuildsTheSpecsOfAllPodsAndADeleteRemovesOne() throws Exception {
        deploy("Foo/Foo-1.0.0.tar.gz", foo);
        deploy("Bar/Bar-2.1.0.tgz", bar);
        // The archive has no podspec, so reindexing must skip it; the two-entry index check below
        // depends on that.
        deploy("Broken/NoSpec-1.0.tgz", archive("README", "no podspec\n"));
        // through the REST API the default add-on takes the request and indexes nothing
        Answer scheduled = program.call("POST", "api/pods/pods-local/reindex", null, "admin");
        assertEquals("Reindex of CocoaPods repo pods-local was scheduled to run.", scheduled.text);
        assertFalse(repoService.exists(path(".specs/Foo")));

        addon.reindexAsync("pods-local");
        // Polls up to 100 times at 50 ms, about five seconds, and stops as soon as Bar's spec
        // appears; on timeout it falls through to the asserts, which then report the failure.
        for (int i = 0; i < 100 && !repoService.exists(path(".specs/Bar/2.1.0/Bar.podspec.json")); i++) {
            Thread.sleep(50);
        }
        assertTrue(repoService.exists(path(".specs/Foo/1.0.0/Foo.podspec")));
        assertTrue(repoService.exists(path(".specs/Bar/2.1.0/Bar.podspec.json")));
        assertEquals(2, entries(program.call("GET", "api/pods/pods-local/index/fetchIndex", null, "admin").bytes).size());

        RepoPath fooPath = path("Foo/Foo-1.0.0.tar.gz");
        // Removing Foo must delete its whole version folder in .specs while leaving Bar's spec in
        // place.
        addon.removePod(repoService.getFileInfo(fooPath),
                context.getBean(org.talleto.api.properties.PropertiesService.class).getProperties(fooPath));
        assertFalse(repoService.exists(path(".specs/Foo/1.0.0")));
        assertTrue(repoService.exists(path(".specs/Bar/2.1.0/Bar.podspec.json")));
    }

    /**
     * The upload must finish first, because getFileInfo reads the file that the PUT stored.
     */
    private void deployAndIndex(String path, byte[] pod) throws IOException {
        deploy(path, pod);
        addon.addPod(repoService.getFileInfo(path(path)));
    }

    private void deploy(String path, byte[] pod) throws IOException {
        // 201 Created is the only status accepted, so a failed upload stops the test here instead
        // of at indexing.
        assertEquals(201, program.send("PUT", "pods-local/" + path, pod, "admin",
                "Content-Type: application/octet-stream").status);
    }

    private static RepoPath path(String path) {
        return RepoPathFactory.create("pods-local", path);
    }

    /**
     * Builds a smart-HTTP ref advertisement: the service line as a pkt-line, a flush "0000", one
     * pkt-line per ref, and a closing flush.
     */
    private static byte[] refs(String... lines) {
        StringBuilder refs = new StringBuilder(pkt("# service=git-upload-pack\n")).append("0000");
        for (String line : lines) {
            refs.append(pkt(line + "\n"));
        }
        return refs.append("0000").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String pkt(String line) {
        // The four-hex-digit prefix counts itself: "# service=git-upload-pack\n" has 26 chars,
        // plus 4 gives 30, written as "001e". Counting chars matches the byte count only for ASCII
        // lines such as these.
        return String.format("%04x", line.length() + 4) + line;
    }

    /**
     * A tar.gz of the given paths and texts, with fixed entry times.
     */
    private static byte[] archive(String... pathsAndTexts) throws IOException {
        // Arguments come in path, text pairs; an odd count makes pathsAndTexts[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                TestArchives.entry(tar, pathsAndTexts[i], pathsAndTexts[i + 1]);
            }
        }
        // Read only after try-with-resources closes the tar and gzip streams, which writes the tar
        // end blocks and the gzip trailer.
        return bytes.toByteArray();
    }

    private static Map<String, String> entries(byte[] tgz) throws IOException {
        // LinkedHashMap keeps archive order for readable failure messages; a repeated entry name
        // keeps only its last text.
        Map<String, String> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(new ByteArrayInputStream(tgz)))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (!entry.isDirectory()) {
                    // readAllBytes on a TarArchiveInputStream stops at the end of the current
                    // entry, so each value holds one file's text.
                    entries.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }
}
