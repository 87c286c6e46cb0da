package org.talleto.addon.puppet;

import static org.talleto.start.TestArchives.entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.ReleaseMinor;
import org.jalrenor.repomd.puppet.model.Releases;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.puppet.repo.metadata.PuppetIndexChecker;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Puppet Forge (v3 API) jobs as the program serves them under /api/puppet/{repoKey}: the start's local, remote
 * and virtual Puppet repositories, the remote over a Forge the test serves on 127.0.0.1. The module indexes, reindex
 * and module info sit behind the licence check (the core reaches them through addonByType), so the tests run them
 * on the add-on's own bean.
 */
class PuppetJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    File home;

    private UpstreamServer forge;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private PuppetAddonImpl puppet;

    @BeforeEach
    void start() throws Exception {
        // the upstream Forge, its answers looked up without the paging parameters the remote adds
        forge = new UpstreamServer(exchange -> exchange.getRequestURI().toString().replaceAll("&(limit|offset)=\\d+", ""),
                uri -> 404);
        forge.hosted.put("/v3/files/acme-ntp-1.1.0.tar.gz", module("acme", "ntp", "1.1.0", ""));
        forge.hosted.put("/v3/releases?module=acme-ntp", ("{\"pagination\":{\"limit\":20,\"offset\":0,\"next\":null,"
                + "\"total\":2},\"results\":[" + upstreamRelease("1.0.0") + "," + upstreamRelease("1.1.0") + "]}")
                .getBytes(StandardCharsets.UTF_8));
        forge.hosted.put("/v3/modules?query=acme-ntp", ("{\"pagination\":{\"limit\":20,\"offset\":0,\"next\":null,"
                + "\"total\":1},\"results\":[{\"uri\":\"/v3/modules/acme-ntp\",\"slug\":\"acme-ntp\",\"name\":\"ntp\","
                + "\"downloads\":14,\"feedback_score\":50,\"premium\":false,\"created_at\":\"2019-01-01 00:00:00 +0000\","
                + "\"updated_at\":\"2019-02-01 00:00:00 +0000\",\"current_release\":" + upstreamRelease("1.1.0")
                + ",\"releases\":[{\"slug\":\"acme-ntp-1.1.0\",\"version\":\"1.1.0\"},"
                + "{\"slug\":\"acme-ntp-1.0.0\",\"version\":\"1.0.0\"}]}]}").getBytes(StandardCharsets.UTF_8));
        forge.hosted.put("/v3/modules/acme-ntp", ("{\"slug\":\"acme-ntp\",\"current_release\":" + upstreamRelease("1.1.0")
                + "}").getBytes(StandardCharsets.UTF_8));
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.puppet-remote.url", forge.url() + "/");
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
        puppet = context.getBean(PuppetAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        forge.close();
    }

    @Test
    void indexesDeployedModulesAndServesTheLocalForge() throws Exception {
        byte[] ntp10 = module("acme", "ntp", "1.0.0", "");
        deploy("puppet-local", "acme/ntp/acme-ntp-1.0.0.tar.gz", ntp10);
        deploy("puppet-local", "acme/ntp/acme-ntp-1.1.0.tar.gz", module("acme", "ntp", "1.1.0", ""));
        deploy("puppet-local", "acme/motd/acme-motd-0.1.0.tar.gz", module("acme", "motd", "0.1.0",
                "{\"name\":\"acme/ntp\",\"version_requirement\":\">= 1.0.0 < 2.0.0\"}"));

        Releases releases = read(await("puppet-local/v3/releases?module=acme-ntp", text -> text.contains("1.0.0")
                && text.contains("1.1.0")), Releases.class);
        assertEquals(List.of("1.1.0", "1.0.0"), versions(releases.getResults()), "latest first");
        Release oldest = releases.getResults().get(1);
        assertEquals(DigestUtils.md5Hex(ntp10), oldest.getFileMd5());
        assertEquals(ntp10.length, oldest.getFileSize());
        assertEquals("/v3/files/acme-ntp-1.0.0.tar.gz", oldest.getFileUri());
        assertEquals("acme", oldest.getModule().getOwner().getUsername());
        assertEquals("Apache-2.0", oldest.getLicense());

        // the client's query forms: author/name, paging
        Releases page = read(program.get("puppet/puppet-local/v3/releases?module=acme/ntp&limit=1"), Releases.class);
        assertEquals(1, page.getResults().size());
        assertEquals(2, page.getPagination().getTotal());
        assertEquals("/v3/releases?module=acme-ntp&limit=1&offset=1", page.getPagination().getNext());

        Module ntp = read(program.get("puppet/puppet-local/v3/modules/acme-ntp"), Module.class);
        assertEquals("1.1.0", ntp.getCurrentRelease().getVersion());
        assertEquals(List.of("1.1.0", "1.0.0"), ntp.getReleases().stream().map(ReleaseMinor::getVersion)
                .collect(Collectors.toList()));
        assertEquals("base", ntp.getModuleGroup());
        Release motd = read(program.get("puppet/puppet-local/v3/releases/acme-motd-0.1.0"), Release.class);
        assertEquals(">= 1.0.0 < 2.0.0", motd.getMetadata().getDependencies().get(0).getVersionRequirement());

        // the repository-wide index lists both modules
        Modules all = read(await("puppet-local/v3/modules", text -> text.contains("acme-motd")
                && text.contains("acme-ntp")), Modules.class);
        assertEquals(2, all.getPagination().getTotal());
        assertEquals(3, read(program.get("puppet/puppet-local/v3/releases"), Releases.class).getPagination().getTotal());

        org.talleto.md.Properties stored = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("puppet-local", "acme/motd/acme-motd-0.1.0.tar.gz"));
        assertEquals("acme-motd", stored.getFirst("puppet.name"));
        assertEquals("0.1.0", stored.getFirst("puppet.version"));
        assertEquals("acme/ntp:>= 1.0.0 < 2.0.0", stored.getFirst("puppet.dependencies"));
        assertEquals("base", stored.getFirst("puppet.module_groups"));
    }

    @Test
    void reindexesALocalRepositoryAfterADelete() throws Exception {
        deploy("puppet-local2", "acme-ntp-1.0.0.tar.gz", module("acme", "ntp", "1.0.0", ""));
        deploy("puppet-local2", "acme-ntp-1.1.0.tar.gz", module("acme", "ntp", "1.1.0", ""));
        await("puppet-local2/v3/releases?module=acme-ntp", text -> text.contains("\"total\":2"));
        assertEquals(204, program.call("DELETE", "puppet-local2/acme-ntp-1.0.0.tar.gz", null, "admin").status);

        puppet.reindexPuppetRepo("puppet-local2");
        Releases releases = read(await("puppet-local2/v3/releases?module=acme-ntp",
                text -> text.contains("\"total\":1")), Releases.class);
        assertEquals("1.1.0", releases.getResults().get(0).getVersion());

        // over REST: MANAGE on a local Puppet repository, scheduled (202)
        assertEquals(401, program.call("POST", "puppet/puppet-local2/reindex", null, null).status);
        Answer scheduled = program.call("POST", "puppet/puppet-local2/reindex", null, "admin");
        assertEquals(202, scheduled.status);
        assertTrue(scheduled.text.contains("scheduled"), scheduled.text);
        Answer virtual = program.call("POST", "puppet/puppet/reindex", null, "admin");
        assertEquals(400, virtual.status);
        assertTrue(virtual.text.contains("Only local Puppet repositories"), virtual.text);
    }

    @Test
    void downloadsModulesFromTheLocalTheRemoteAndTheVirtual() throws Exception {
        byte[] ntp10 = module("acme", "ntp", "1.0.0", "");
        deploy("puppet-local", "acme/ntp/acme-ntp-1.0.0.tar.gz", ntp10);

        assertArrayEquals(ntp10, program.get("puppet/puppet-local/v3/files/acme-ntp-1.0.0.tar.gz").bytes);
        Answer head = program.call("HEAD", "puppet/puppet-local/v3/files/acme-ntp-1.0.0.tar.gz", null, null);
        assertEquals(200, head.status);
        assertEquals(String.valueOf(ntp10.length), head.header("Content-Length"));
        assertEquals(404, program.get("puppet/puppet-local/v3/files/acme-ntp-9.9.9.tar.gz").status);

        byte[] upstream = forge.hosted.get("/v3/files/acme-ntp-1.1.0.tar.gz");
        assertArrayEquals(upstream, program.get("puppet/puppet-remote/v3/files/acme-ntp-1.1.0.tar.gz").bytes);
        assertTrue(context.getBean(InternalRepositoryService.class).exists(
                RepoPathFactory.create("puppet-remote-cache", "acme/ntp/acme-ntp-1.1.0.tar.gz")), "cached by layout");
        // the virtual: its locals first, then its remotes
        assertArrayEquals(ntp10, program.get("puppet/puppet/v3/files/acme-ntp-1.0.0.tar.gz").bytes);
        assertArrayEquals(upstream, program.get("puppet/puppet/v3/files/acme-ntp-1.1.0.tar.gz").bytes);
        assertEquals(1, forge.hits.get("/v3/files/acme-ntp-1.1.0.tar.gz").get(), "served from the remote's cache");
        assertEquals(404, program.get("puppet/puppet/v3/files/acme-none-1.0.0.tar.gz").status);
    }

    @Test
    void proxiesTheUpstreamForge() throws Exception {
        Releases releases = read(program.get("puppet/puppet-remote/v3/releases?module=acme-ntp"), Releases.class);
        assertEquals(List.of("1.0.0", "1.1.0"), versions(releases.getResults()));
        assertEquals(7, releases.getResults().get(0).getDownloads());
        assertEquals("1.1.0", read(program.get("puppet/puppet-remote/v3/modules/acme-ntp"), Module.class)
                .getCurrentRelease().getVersion());

        // nothing upstream and nothing cached: an empty page, or a 500 with the Forge's error body for one module
        Releases none = read(program.get("puppet/puppet-remote/v3/releases?module=acme-none"), Releases.class);
        assertTrue(none.getResults().isEmpty());
        Answer missing = program.get("puppet/puppet-remote/v3/modules/acme-none");
        assertEquals(500, missing.status);
        assertTrue(missing.text.contains("404 not found"), missing.text);
    }

    @Test
    void proxiesTheUpstreamsRootModulesOfAGroupAPageAtATime() throws Exception {
        forge.hosted.put("/v3/modules?&module_groups=base", forge.hosted.get("/v3/modules?query=acme-ntp"));
        Modules base = read(program.get("puppet/puppet-remote/v3/modules?module_groups=base&limit=5"), Modules.class);
        assertEquals(List.of("acme-ntp"), base.getResults().stream().map(Module::getSlug).collect(Collectors.toList()));
    }

    @Test
    void mergesTheModulesAndReleasesOfTheVirtualsMembers() throws Exception {
        deploy("puppet-local", "acme/ntp/acme-ntp-1.0.0.tar.gz", module("acme", "ntp", "1.0.0", ""));
        await("puppet-local/v3/modules/acme-ntp", text -> text.contains("acme-ntp-1.0.0"));

        Releases releases = read(program.get("puppet/puppet/v3/releases?module=acme-ntp"), Releases.class);
        Map<String, Long> downloads = releases.getResults().stream()
                .collect(Collectors.toMap(Release::getVersion, Release::getDownloads));
        assertEquals(Map.of("1.0.0", 7L, "1.1.0", 7L), downloads, "one entry a release, downloads added up");

        Module ntp = read(program.get("puppet/puppet/v3/modules/acme-ntp"), Module.class);
        assertEquals("1.1.0", ntp.getCurrentRelease().getVersion(), "the members' latest release");
        assertEquals(List.of("1.1.0", "1.0.0"), ntp.getReleases().stream().map(ReleaseMinor::getVersion)
                .collect(Collectors.toList()));
        assertEquals(50, ntp.getFeedbackScore());
        assertEquals("2019-01-01 00:00:00 +0000", ntp.getCreatedAt(), "the earliest creation");

        // the merged lists are kept in the virtual and read from there until the reindex period ends
        assertTrue(context.getBean(InternalRepositoryService.class).exists(
                RepoPathFactory.create("puppet", ".puppet/acme-ntp/modules-list.json")));
        int upstreamCalls = forge.hits.get("/v3/modules?query=acme-ntp").get();
        assertEquals("1.1.0", read(program.get("puppet/puppet/v3/modules/acme-ntp"), Module.class)
                .getCurrentRelease().getVersion());
        assertEquals(upstreamCalls, forge.hits.get("/v3/modules?query=acme-ntp").get());
        assertEquals(404, program.get("puppet/puppet/v3/modules").status, "no root listing in a virtual");
    }

    @Test
    void answersWrongRequestsWithTheForgesErrors() throws Exception {
        Answer slug = program.get("puppet/puppet-local/v3/releases/acme-ntp-1.0");
        assertEquals(400, slug.status);
        assertTrue(slug.text.contains("'acme-ntp-1.0' is not a valid release slug"), slug.text);
        Answer name = program.get("puppet/puppet-local/v3/releases?module=ntp");
        assertEquals(400, name.status);
        assertTrue(name.text.contains("'ntp' is not a valid full modulename"), name.text);
        assertEquals(400, program.get("puppet/puppet-local/v3/modules/acme-1ntp").status);
        // a valid slug that no index holds
        assertEquals(400, program.get("puppet/puppet-local/v3/releases/acme-ntp-1.0.0").status);
        assertEquals(404, program.get("puppet/puppet-local/v3/modules/acme-ntp").status);
        assertEquals(404, program.get("puppet/nothing/v3/modules/acme-ntp").status);
        Answer npm = program.get("puppet/npm-local/v3/modules/acme-ntp");
        assertEquals(400, npm.status);
        assertTrue(npm.text.contains("is not a Puppet repository"), npm.text);
    }

    @Test
    void showsModuleInfo() throws Exception {
        deploy("puppet-local", "acme/motd/acme-motd-0.1.0.tar.gz", module("acme", "motd", "0.1.0",
                "{\"name\":\"acme/ntp\",\"version_requirement\":\">= 1.0.0\"}"));
        RepoPath motd = RepoPathFactory.create("puppet-local", "acme/motd/acme-motd-0.1.0.tar.gz");
        PuppetInfo info = puppet.getPuppetInfo(motd);
        assertEquals("acme-motd", info.getName());
        assertEquals("0.1.0", info.getVersion());
        assertEquals("Apache-2.0", info.getLicense());
        assertEquals(List.of("motd", "demo"), info.getKeywords());
        assertEquals(Map.of("acme/ntp", ">= 1.0.0"), info.getDependencies());
        await("puppet-local/v3/modules/acme-motd", text -> text.contains("acme-motd-0.1.0"));
        assertTrue(puppet.isPuppetFile(motd));
        deploy("npm-local", "acme-motd-0.1.0.tar.gz", module("acme", "motd", "0.1.0", ""));
        assertFalse(puppet.isPuppetFile(RepoPathFactory.create("npm-local", "acme-motd-0.1.0.tar.gz")));
    }

    @Test
    void theGeneratedIndexesAreMetadataThatExpires() {
        PuppetIndexChecker checker = context.getBean(PuppetIndexChecker.class);
        assertTrue(checker.isMetadata(RepoType.Puppet, "puppet-remote", ".puppet/acme-ntp/releases.json"));
        assertTrue(checker.isExpirable(RepoType.Puppet, "puppet-remote", ".puppet/all.json"));
        assertFalse(checker.isExpirable(RepoType.Puppet, "puppet-remote", "acme/ntp/acme-ntp-1.0.0.tar.gz"));
        assertFalse(checker.isMetadata(RepoType.Npm, "npm-remote", ".puppet/all.json"));
    }

    /**
     * Deploys the module, then tells the add-on as the storage interceptor would (the core's default add-on does
     * nothing without a licence).
     */
    private void deploy(String repoKey, String path, byte[] content) throws IOException {
        Answer answer = program.send("PUT", repoKey + "/" + path, content, "admin",
                "Content-Type: application/octet-stream");
        assertEquals(201, answer.status, answer.text);
        if (repoKey.startsWith("puppet")) {
            puppet.addPuppetPackage(context.getBean(InternalRepositoryService.class)
                    .getFileInfo(RepoPathFactory.create(repoKey, path)));
        }
    }

    private Answer await(String path, Predicate<String> ready) throws Exception {
        Answer answer = null;
        for (int i = 0; i < 100; i++) {
            answer = program.get("puppet/" + path);
            if (answer.status == 200 && ready.test(answer.text)) {
                return answer;
            }
            Thread.sleep(50);
        }
        fail(path + " did not become ready: " + answer.status + " " + answer.text);
        return null;
    }

    private static <T> T read(Answer answer, Class<T> type) throws IOException {
        assertEquals(200, answer.status, answer.text);
        return JSON.readValue(answer.bytes, type);
    }

    private static List<String> versions(List<Release> releases) {
        return releases.stream().map(Release::getVersion).collect(Collectors.toList());
    }

    private static String upstreamRelease(String version) {
        return "{\"uri\":\"/v3/releases/acme-ntp-" + version + "\",\"slug\":\"acme-ntp-" + version + "\","
                + "\"module\":{\"slug\":\"acme-ntp\",\"name\":\"ntp\",\"owner\":{\"username\":\"acme\"}},"
                + "\"version\":\"" + version + "\",\"metadata\":{\"name\":\"acme-ntp\",\"version\":\"" + version + "\","
                + "\"dependencies\":[]},\"file_uri\":\"/v3/files/acme-ntp-" + version + ".tar.gz\",\"downloads\":7,"
                + "\"pdk\":false,\"file_sha256\":\"x\",\"created_at\":\"2019-01-01 00:00:00 +0000\","
                + "\"updated_at\":\"2019-02-01 00:00:00 +0000\"}";
    }

    /**
     * A module archive as "puppet module build" makes it: author-name-version/metadata.json and a manifest, at a
     * fixed entry time.
     */
    static byte[] module(String author, String name, String version, String dependencies) throws IOException {
        String folder = author + "-" + name + "-" + version + "/";
        String metadata = "{\"name\":\"" + author + "-" + name + "\",\"version\":\"" + version + "\",\"author\":\""
                + author + "\",\"summary\":\"The " + name + " module\",\"license\":\"Apache-2.0\",\"source\":"
                + "\"https://example.com/" + name + "\",\"tags\":[\"" + name + "\",\"demo\"],\"dependencies\":["
                + dependencies + "],\"operatingsystem_support\":[{\"operatingsystem\":\"Debian\"}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            entry(tar, folder + "manifests/init.pp", "class " + name + " { }\n");
            entry(tar, folder + "metadata.json", metadata);
        }
        return bytes.toByteArray();
    }
}
