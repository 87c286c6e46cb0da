/*
 * Runs the program with three VCS remote repositories against an UpstreamServer that plays the Git
 * host, and checks the listings, downloads and caching the program answers under /vcs/. The
 * @BeforeEach fills the host's hosted map with a pkt-line ref advertisement and archive bytes
 * keyed by exact request URI, then boots the program with settings that point vcs-remote,
 * vcs-upstream and vcs-stash at that host. @AfterEach stops the program before the host. The tests
 * read the program's answers and the host's per-URI hit counts to tell which upstream calls were
 * made.
 */
package org.talleto.start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The VCS add-on (068_vcs) as a client uses it over HTTP: VCS remote repositories of the start over a Git host that
 * the test serves on 127.0.0.1.
 */
class VcsTest {

    /**
     * Fixed 40-hex-digit object ids let the assertions find each ref's id in the program's JSON;
     * TAG_OBJECT is the annotated tag and TAG_COMMIT the commit it peels to.
     */
    private static final String MAIN = "1111111111111111111111111111111111111111";
    private static final String TAG_OBJECT = "2222222222222222222222222222222222222222";
    private static final String TAG_COMMIT = "3333333333333333333333333333333333333333";

    @TempDir
    File home;

    private UpstreamServer gitHost;
    private RunningProgram program;

    @BeforeEach
    void start() throws Exception {
        // URIs under /raw/ that host nothing answer 500 and all other misses answer 404, so the
        // raw fetch of src/b.txt fails in a way that sends the program on to the branch zip.
        gitHost = new UpstreamServer(exchange -> exchange.getRequestURI().toString(),
                uri -> uri.contains("/raw/") ? 500 : 404);
        Map<String, byte[]> hosted = gitHost.hosted;
        // A smart-HTTP ref advertisement: the service line and a flush "0000", then HEAD with its
        // capabilities after a NUL, the main branch, the tag object and its peeled ^{} line, and a
        // closing flush.
        byte[] refs = (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(MAIN + " HEAD\0multi_ack side-band-64k\n") + pkt(MAIN + " refs/heads/main\n")
                + pkt(TAG_OBJECT + " refs/tags/v1.0\n") + pkt(TAG_COMMIT + " refs/tags/v1.0^{}\n") + "0000")
                .getBytes(StandardCharsets.UTF_8);
        hosted.put("/org1/repo1.git/info/refs?service=git-upload-pack", refs);
        hosted.put("/org1/repo1/archive/v1.0.tar.gz", "tarball v1.0".getBytes(StandardCharsets.UTF_8));
        hosted.put("/org1/repo1/archive/main.zip", zip("repo1-main/src/b.txt", "b from the zip"));
        hosted.put("/org1/repo1/raw/main/src/a.txt", "a, raw".getBytes(StandardCharsets.UTF_8));
        // The vcs-upstream URL is hostUrl/artifactory/api/vcs/upstream, yet its refs are hosted
        // with the action before the repository key, the order the program has to rebuild.
        hosted.put("/artifactory/api/vcs/refs/upstream/org1/repo1", refs);
        // A body for the REST lookup of org1/repo1 marks that repository as existing on the STASH
        // host; org1/repo2 has none and so gets a 404.
        hosted.put("/stash/rest/api/1.0/projects/org1/repos/repo1", "{}".getBytes(StandardCharsets.UTF_8));
        hosted.put("/stash/scm/org1/repo1.git/info/refs?service=git-upload-pack", refs);
        hosted.put("/artifactory/api/vcs/downloadTag/upstream/org1/repo1/v1.0?ext=tar.gz",
                "tarball from upstream".getBytes(StandardCharsets.UTF_8));
        String hostUrl = gitHost.url();

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.vcs-remote.url", hostUrl);
        settings.setProperty("repo.vcs-remote.retrievalCachePeriodSecs", "0");
        settings.setProperty("repo.vcs-upstream.type", "remote");
        settings.setProperty("repo.vcs-upstream.packageType", "vcs");
        settings.setProperty("repo.vcs-upstream.url", hostUrl + "/artifactory/api/vcs/upstream");
        settings.setProperty("repo.vcs-upstream.vcs.git.provider", "ARTIFACTORY");
        settings.setProperty("repo.vcs-stash.type", "remote");
        settings.setProperty("repo.vcs-stash.packageType", "vcs");
        settings.setProperty("repo.vcs-stash.url", hostUrl + "/stash");
        settings.setProperty("repo.vcs-stash.vcs.git.provider", "STASH");
        program = new RunningProgram(settings, "/vcs/");
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        gitHost.close();
    }

    @Test
    void listsTagsBranchesAndRawRefs() throws Exception {
        Answer tags = program.get("tags/vcs-remote/org1/repo1");
        assertEquals(200, tags.status);
        // A tag is listed with the commit id from its ^{} line, and no branch name leaks into the
        // tag list.
        assertTrue(tags.text.contains("\"name\":\"v1.0\"") && tags.text.contains(TAG_COMMIT), tags.text);
        assertFalse(tags.text.contains("main"), tags.text);
        Answer branches = program.get("branches/vcs-remote/org1/repo1");
        assertTrue(branches.text.contains("\"name\":\"main\"") && branches.text.contains(MAIN), branches.text);
        // The refs call hands back the host's advertisement unchanged, so its text equals the
        // hosted bytes.
        assertEquals(new String(gitHost.hosted.get("/org1/repo1.git/info/refs?service=git-upload-pack"),
                StandardCharsets.UTF_8), program.get("refs/vcs-remote/org1/repo1").text);
        assertEquals(404, program.get("tags/no-such-repo/org1/repo1").status);
    }

    @Test
    void readsRefsWithNonAsciiBranchNamesAndPlainRefListings() throws Exception {
        // Pkt lengths count UTF-8 bytes, so the two-byte é makes the refs/heads/café line one byte
        // longer than its character count; both ids must still be read, the one on the line after
        // it included.
        gitHost.hosted.put("/org1/repo2.git/info/refs?service=git-upload-pack", (pkt("# service=git-upload-pack\n")
                + "0000" + pkt(MAIN + " refs/heads/caf\u00e9\n") + pkt(TAG_COMMIT + " refs/heads/next\n") + "0000")
                .getBytes(StandardCharsets.UTF_8));
        String branches = program.get("branches/vcs-remote/org1/repo2").text;
        assertTrue(branches.contains(MAIN) && branches.contains("\"" + TAG_COMMIT + "\""), branches);
        // An id whose first four characters are "0040" heads a plain listing of tab-separated
        // lines without pkt framing; the whole 40-digit id must come back rather than be taken as
        // a length prefix.
        String first = "0040" + MAIN.substring(4);
        gitHost.hosted.put("/org1/repo3.git/info/refs?service=git-upload-pack", (first + "\trefs/heads/main\n"
                + TAG_COMMIT + "\trefs/heads/next\n").getBytes(StandardCharsets.UTF_8));
        branches = program.get("branches/vcs-remote/org1/repo3").text;
        assertTrue(branches.contains("\"" + first + "\"") && branches.contains("\"" + TAG_COMMIT + "\""), branches);
    }

    @Test
    void downloadsTagArchiveIntoTheCacheWithItsProperties() throws Exception {
        // The properties query sets team=core on the cached archive, which is read back through
        // the repository service.
        Answer tarball = program.get("downloadTag/vcs-remote/org1/repo1/v1.0?properties=team=core");
        assertEquals(200, tarball.status);
        assertEquals("tarball v1.0", tarball.text);
        String cached = "org1/repo1/tags/v1.0/repo1-v1.0.tar.gz";
        assertTrue(new File(home, "data/repositories/vcs-remote-cache/" + cached).isFile());
        assertEquals("core", program.boot().getContext().getBean(InternalRepositoryService.class)
                .localOrCachedRepositoryByKey("vcs-remote-cache").getProperties(cached).get("team"));
    }

    @Test
    void downloadsOneFileRawOrFromTheBranchZip() throws Exception {
        // The "!" splits the branch from the path of the file inside it.
        assertEquals("a, raw", program.get("downloadBranchFile/vcs-remote/org1/repo1/main!src/a.txt").text);
        // the raw file fails on the host (500): the file is asked of the branch's zip, whose entries the default
        // filtered-resources add-on does not serve (the licence check)
        Answer fromZip = program.get("downloadBranchFile/vcs-remote/org1/repo1/main!src/b.txt");
        assertEquals(400, fromZip.status);
        assertEquals("Archive entries need a licence", fromZip.text);
        assertEquals(1, gitHost.hits.get("/org1/repo1/archive/main.zip").get());
        // a file inside a tar.gz is refused
        Answer refused = program.get("downloadTag/vcs-remote/org1/repo1/v1.0!README.md");
        assertEquals(400, refused.status);
        assertEquals("Subpath downloading is allowed on zip resources only.", refused.text);
    }

    @Test
    void servesCachedContentAndTheRepoRoot() throws Exception {
        program.get("downloadTag/vcs-remote/org1/repo1/v1.0");
        // Once the download has filled the cache, the cache repository serves the archive at its
        // own path; a tag never downloaded has no cached file and gets 404.
        Answer cached = program.get("vcs-remote-cache/org1/repo1/tags/v1.0/repo1-v1.0.tar.gz");
        assertEquals(200, cached.status);
        assertEquals("tarball v1.0", cached.text);
        assertEquals(404, program.get("vcs-remote-cache/org1/repo1/tags/v2.0/repo1-v2.0.tar.gz").status);
        assertEquals(200, program.get("vcs-remote").status);
    }

    @Test
    void reordersRequestsToAnUpstreamServerOfThisKind() throws Exception {
        Answer tags = program.get("tags/vcs-upstream/org1/repo1");
        assertTrue(tags.text.contains("\"name\":\"v1.0\""), tags.text);
        assertEquals("tarball from upstream", program.get("downloadTag/vcs-upstream/org1/repo1/v1.0").text);
        // Appending refs/org1/repo1 to the configured URL would have asked this URI; no hit on it
        // shows the request went to the reordered one.
        assertNull(gitHost.hits.get("/artifactory/api/vcs/upstream/refs/org1/repo1"));
    }

    @Test
    void bitbucketServerRefsOnlyForAnExistingRepository() throws Exception {
        assertTrue(program.get("branches/vcs-stash/org1/repo1").text.contains("\"name\":\"main\""));
        Answer missing = program.get("branches/vcs-stash/org1/repo2");
        assertEquals(404, missing.status);
        assertEquals("Remote git refs could not be found, stash repo doesn't exist", missing.text);
        // The refs of a repository the REST lookup did not find are never asked for.
        assertNull(gitHost.hits.get("/stash/scm/org1/repo2.git/info/refs?service=git-upload-pack"));
    }

    @Test
    void refsAndBranchContentExpireButTagsDoNot() throws Exception {
        program.get("downloadTag/vcs-remote/org1/repo1/v1.0");
        program.get("downloadTag/vcs-remote/org1/repo1/v1.0");
        program.get("downloadBranch/vcs-remote/org1/repo1/main?ext=zip");
        program.get("downloadBranch/vcs-remote/org1/repo1/main?ext=zip");
        // the cache period is 0: gitrefs and branch archives are fetched again, the tag archive is not
        assertEquals(4, gitHost.hits.get("/org1/repo1.git/info/refs?service=git-upload-pack").get());
        assertEquals(2, gitHost.hits.get("/org1/repo1/archive/main.zip").get());
        // Four calls above and four refs fetches in all; the second tag download is answered from
        // the cache, so the archive is fetched once.
        assertEquals(1, gitHost.hits.get("/org1/repo1/archive/v1.0.tar.gz").get());
    }

    /**
     * Frames one pkt-line: four lowercase hex digits of the UTF-8 byte length plus the prefix's
     * own 4; "# service=git-upload-pack\n" is 26 bytes, so it gets "001e".
     */
    private static String pkt(String line) {
        return String.format("%04x", line.getBytes(StandardCharsets.UTF_8).length + 4) + line;
    }

    /**
     * Builds an in-memory zip of one entry; the hosted branch zip puts its file under the
     * repo1-main/ folder.
     */
    private static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
