package org.talleto.addon.conda;

import static org.talleto.start.TestArchives.entry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.conda.expirable.CondaIndexChecker;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Conda jobs as the program serves them (packages deployed at /api/<repo>/<path>, the channel routes under
 * /api/conda/), with a Conda channel that the test serves on 127.0.0.1 behind the remote. Indexing sits behind the
 * licence check: it is run on CondaAddonImpl taken from the context, as the storage interceptor would run it through
 * the add-on manager.
 */
class CondaJobsTest {

    private static final long TIME = 1_700_000_000_000L;
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    File home;

    private UpstreamServer channel;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositories;
    private CondaAddonImpl conda;

    @BeforeEach
    void start() throws Exception {
        channel = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.conda-remote.url", channel.url());
        settings.setProperty("repo.conda-remote.retrievalCachePeriodSecs", "0");
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
        repositories = context.getBean(InternalRepositoryService.class);
        conda = context.getBean(CondaAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        channel.close();
    }

    @Test
    void indexesAndServesTheRepodataAndPackagesOfALocal() throws Exception {
        byte[] old = tarBz2("numpy", "1.9", "py_0", 0, "[\"python >=3.8\"]");
        byte[] newer = tarBz2("numpy", "1.10", "py_1", 1, "[\"python >=3.8\", \"libblas\"]");
        byte[] tool = condaPackage("tool", "0.1", "0", 0, "[]");
        deploy("conda-local", "linux-64/numpy-1.9-py_0.tar.bz2", old);
        deploy("conda-local", "linux-64/numpy-1.10-py_1.tar.bz2", newer);
        deploy("conda-local", "linux-64/tool-0.1-0.conda", tool);
        // the storage events reached the add-on manager, whose default add-on (no licence) indexes nothing
        assertEquals(404, program.get("conda/conda-local/linux-64/repodata.json").status);

        index("conda-local", "linux-64/numpy-1.9-py_0.tar.bz2", "linux-64/numpy-1.10-py_1.tar.bz2",
                "linux-64/tool-0.1-0.conda");
        Map<String, Object> repodata = await("conda-local/linux-64/repodata.json",
                json -> packages(json, "packages").size() == 2 && packages(json, "packages.conda").size() == 1);
        assertEquals(Map.of("subdir", "linux-64"), repodata.get("info"));
        assertEquals(1, repodata.get("repodata_version"));
        Map<String, Object> numpy = packages(repodata, "packages").get("numpy-1.10-py_1.tar.bz2");
        assertEquals("numpy", numpy.get("name"));
        assertEquals("1.10", numpy.get("version"));
        assertEquals("py_1", numpy.get("build"));
        assertEquals(1, numpy.get("build_number"));
        assertEquals(List.of("python >=3.8", "libblas"), numpy.get("depends"));
        assertEquals("BSD-3-Clause", numpy.get("license"));
        assertEquals("linux-64", numpy.get("subdir"));
        assertEquals(TIME, ((Number) numpy.get("timestamp")).longValue());
        assertEquals(DigestUtils.md5Hex(newer), numpy.get("md5"));
        assertEquals(DigestUtils.sha256Hex(newer), numpy.get("sha256"));
        assertEquals(newer.length, ((Number) numpy.get("size")).intValue());
        assertEquals(DigestUtils.sha256Hex(tool),
                packages(repodata, "packages.conda").get("tool-0.1-0.conda").get("sha256"));

        // current_repodata keeps the newest version of each name ("1.10" after "1.9"); written after repodata.json
        Map<String, Object> current = await("conda-local/linux-64/current_repodata.json",
                json -> packages(json, "packages").containsKey("numpy-1.10-py_1.tar.bz2")
                        && packages(json, "packages.conda").size() == 1);
        assertEquals(List.of("numpy-1.10-py_1.tar.bz2"), List.copyOf(packages(current, "packages").keySet()));
        assertEquals(List.of("tool-0.1-0.conda"), List.copyOf(packages(current, "packages.conda").keySet()));
        // the same repodata, bzip2-compressed
        Answer bz2 = program.get("conda/conda-local/linux-64/repodata.json.bz2");
        assertEquals(200, bz2.status);
        assertEquals(repodata, JSON.readValue(new BZip2CompressorInputStream(new ByteArrayInputStream(bz2.bytes)),
                Map.class));
        // packages, and an empty noarch index that conda always asks for
        assertArrayEquals(newer, program.get("conda/conda-local/linux-64/numpy-1.10-py_1.tar.bz2").bytes);
        assertTrue(packages(json(program.get("conda/conda-local/noarch/repodata.json")), "packages").isEmpty());
        assertEquals(404, program.get("conda/conda-local/linux-64/numpy-9.9-py_0.tar.bz2").status);
        assertEquals(404, program.get("conda/conda-local/osx-64/repodata.json").status);
    }

    @Test
    void proxiesTheRepodataAndPackagesOfTheChannelAndExpiresOnlyTheRepodata() throws Exception {
        byte[] remotePackage = tarBz2("remote", "1.0", "0", 0, "[]");
        channel.hosted.put("/linux-64/repodata.json", "{\"info\":{\"subdir\":\"linux-64\"},\"packages\":{}}"
                .getBytes(StandardCharsets.UTF_8));
        channel.hosted.put("/linux-64/remote-1.0-0.tar.bz2", remotePackage);

        assertEquals("{\"info\":{\"subdir\":\"linux-64\"},\"packages\":{}}",
                program.get("conda/conda-remote/linux-64/repodata.json").text);
        assertArrayEquals(remotePackage, program.get("conda/conda-remote/linux-64/remote-1.0-0.tar.bz2").bytes);
        assertTrue(new File(home, "data/repositories/conda-remote-cache/linux-64/remote-1.0-0.tar.bz2").isFile());
        assertEquals(404, program.get("conda/conda-remote/linux-64/missing-1.0-0.tar.bz2").status);

        // the cache period (0 s) has passed: the repodata is fetched again, the package is not
        channel.hosted.put("/linux-64/repodata.json", "{\"packages\":{\"changed\":{}}}".getBytes(StandardCharsets.UTF_8));
        channel.hosted.put("/linux-64/remote-1.0-0.tar.bz2", new byte[]{1, 2, 3});
        assertEquals("{\"packages\":{\"changed\":{}}}", program.get("conda/conda-remote/linux-64/repodata.json").text);
        assertArrayEquals(remotePackage, program.get("conda/conda-remote/linux-64/remote-1.0-0.tar.bz2").bytes);
        assertEquals(1, channel.hits.get("/linux-64/remote-1.0-0.tar.bz2").get());

        CondaIndexChecker checker = context.getBean(CondaIndexChecker.class);
        assertTrue(checker.isExpirable(RepoType.Conda, "conda-remote-cache", "linux-64/current_repodata.json"));
        assertTrue(checker.isExpirable(RepoType.Conda, "conda-remote-cache", "noarch/repodata.json.bz2"));
        assertFalse(checker.isExpirable(RepoType.Conda, "conda-remote-cache", "linux-64/remote-1.0-0.tar.bz2"));
        assertFalse(checker.isExpirable(RepoType.Npm, "npm-remote-cache", "linux-64/repodata.json"));
    }

    @Test
    void mergesTheRepodataOfTheVirtualsMembersAndFollowsTheirChanges() throws Exception {
        byte[] first = tarBz2("shared", "1.0", "0", 0, "[\"from-local\"]");
        deploy("conda-local", "linux-64/shared-1.0-0.tar.bz2", first);
        deploy("conda-local2", "linux-64/shared-1.0-0.tar.bz2", tarBz2("shared", "1.0", "0", 0, "[\"from-local2\"]"));
        deploy("conda-local2", "linux-64/other-2.0-0.tar.bz2", tarBz2("other", "2.0", "0", 0, "[]"));
        index("conda-local", "linux-64/shared-1.0-0.tar.bz2");
        index("conda-local2", "linux-64/shared-1.0-0.tar.bz2", "linux-64/other-2.0-0.tar.bz2");
        await("conda-local/linux-64/repodata.json", json -> packages(json, "packages").size() == 1);
        await("conda-local2/linux-64/repodata.json", json -> packages(json, "packages").size() == 2);
        channel.hosted.put("/linux-64/repodata.json", ("{\"info\":{\"subdir\":\"linux-64\"},\"packages\":{"
                + "\"far-3.0-0.tar.bz2\":{\"name\":\"far\",\"version\":\"3.0\",\"build\":\"0\",\"build_number\":0,"
                + "\"depends\":[],\"constrains\":[\"x <2\"]}}}").getBytes(StandardCharsets.UTF_8));

        Map<String, Object> merged = json(program.get("conda/conda/linux-64/repodata.json"));
        Map<String, Map<String, Object>> packages = packages(merged, "packages");
        assertEquals(List.of("far-3.0-0.tar.bz2", "other-2.0-0.tar.bz2", "shared-1.0-0.tar.bz2"),
                List.copyOf(packages.keySet()));
        // the first member that has a file name wins; fields the model doesn't know are kept
        assertEquals(List.of("from-local"), packages.get("shared-1.0-0.tar.bz2").get("depends"));
        assertEquals(List.of("x <2"), packages.get("far-3.0-0.tar.bz2").get("constrains"));
        assertEquals(packages.keySet(), packages(json(program.get("conda/conda/linux-64/current_repodata.json")),
                "packages").keySet());
        assertArrayEquals(first, program.get("conda/conda/linux-64/shared-1.0-0.tar.bz2").bytes);

        // a package added to a member goes into the virtual's stored repodata; a removed one leaves it
        deploy("conda-local", "linux-64/added-1.0-0.tar.bz2", tarBz2("added", "1.0", "0", 0, "[]"));
        index("conda-local", "linux-64/added-1.0-0.tar.bz2");
        await("conda/linux-64/repodata.json", json -> packages(json, "packages").containsKey("added-1.0-0.tar.bz2"));
        assertEquals(204, program.call("DELETE", "conda-local2/linux-64/other-2.0-0.tar.bz2", null, "admin").status);
        conda.removeCondaPackage(stored("conda-local2", "linux-64/other-2.0-0.tar.bz2"));
        await("conda/linux-64/repodata.json", json -> !packages(json, "packages").containsKey("other-2.0-0.tar.bz2"));
        // a package still held by another member stays
        assertEquals(204, program.call("DELETE", "conda-local2/linux-64/shared-1.0-0.tar.bz2", null, "admin").status);
        conda.removeCondaPackage(stored("conda-local2", "linux-64/shared-1.0-0.tar.bz2"));
        await("conda-local2/linux-64/repodata.json", json -> packages(json, "packages").isEmpty());
        assertTrue(packages(json(program.get("conda/conda/linux-64/repodata.json")), "packages")
                .containsKey("shared-1.0-0.tar.bz2"));
    }

    @Test
    void reindexRebuildsTheRepodataOfEveryFolderFromJustBehindTheLicenceCheck() throws Exception {
        deploy("conda-local", "linux-64/a-1.0-0.tar.bz2", tarBz2("a", "1.0", "0", 0, "[]"));
        deploy("conda-local", "noarch/b-1.0-0.tar.bz2", tarBz2("b", "1.0", "0", 0, "[]"));
        deploy("conda-local", "noarch/broken-1.0-0.tar.bz2", "not an archive".getBytes(StandardCharsets.UTF_8));
        deploy("conda-local", "noarch/plain-1.0-0.tar.bz2", tarBz2WithoutIndex());

        // through the add-on manager the default add-on answers: nothing is computed
        assertEquals(403, program.call("POST", "conda/conda-local/reindex", null, "deployer").status);
        assertEquals(200, program.call("POST", "conda/conda-local/reindex", null, "admin").status);
        assertEquals(404, program.get("conda/conda-local/linux-64/repodata.json").status);

        conda.reindexRepository("conda-local", false);
        assertEquals(List.of("a-1.0-0.tar.bz2"),
                List.copyOf(packages(json(program.get("conda/conda-local/linux-64/repodata.json")), "packages").keySet()));
        // packages that can't be read, or hold no info/index.json, are left out
        assertEquals(List.of("b-1.0-0.tar.bz2"),
                List.copyOf(packages(json(program.get("conda/conda-local/noarch/repodata.json")), "packages").keySet()));
        assertThrows(IllegalArgumentException.class, () -> conda.reindexRepository("npm-local", false));
        assertThrows(IllegalArgumentException.class, () -> conda.reindexRepository("conda", false));
    }

    @Test
    void givesThePackageMetadataForTheUi() throws Exception {
        deploy("conda-local", "linux-64/numpy-1.10-py_1.tar.bz2",
                tarBz2("numpy", "1.10", "py_1", 1, "[\"python >=3.8\", \"libblas\"]"));
        CondaMetadataInfo info = conda.getCondaMetadataToUiModel(
                RepoPathFactory.create("conda-local", "linux-64/numpy-1.10-py_1.tar.bz2"));
        assertEquals("numpy", info.getName());
        assertEquals("1.10", info.getVersion());
        assertEquals("py_1", info.getBuild());
        assertEquals(1, info.getBuildNumber());
        assertEquals("linux", info.getPlatform());
        assertEquals("x86_64", info.getArch());
        assertEquals("BSD-3-Clause", info.getLicense());
        assertEquals("BSD", info.getLicenseFamily());
        assertEquals(TIME, info.getTimestamp());
        assertEquals(List.of("python >=3.8", "libblas"),
                info.getDepends().stream().map(CondaUiDependency::getDependency).toList());
        assertTrue(conda.isCondaPackage("linux-64/numpy-1.10-py_1.tar.bz2"));
        assertTrue(conda.isCondaPackage("linux-64/tool-0.1-0.conda"));
        assertFalse(conda.isCondaPackage("linux-64/repodata.json"));
    }

    private void deploy(String repoKey, String path, byte[] content) throws IOException {
        assertEquals(201, program.send("PUT", repoKey + "/" + path, content, "admin",
                "Content-Type: application/octet-stream").status);
    }

    /**
     * Hands deployed packages to the add-on the way the storage interceptor would, from just behind the licence
     * check.
     */
    private void index(String repoKey, String... paths) {
        for (String path : paths) {
            conda.addCondaPackage(stored(repoKey, path));
        }
    }

    private StorageInterceptorAdapter.StoredItem stored(String repoKey, String path) {
        FileInfo info = repositories.getFileInfo(RepoPathFactory.create(repoKey, path));
        if (info == null) {
            info = new org.talleto.model.xstream.fs.FileInfoImpl(RepoPathFactory.create(repoKey, path));
        }
        return new StorageInterceptorAdapter.StoredItem(info, null);
    }

    /**
     * The repodata is computed asynchronously: polls until it is served and passes the check.
     */
    private Map<String, Object> await(String path, Predicate<Map<String, Object>> check) throws Exception {
        Answer answer = null;
        for (int i = 0; i < 200; i++) {
            answer = program.get("conda/" + path);
            if (answer.status == 200 && check.test(json(answer))) {
                return json(answer);
            }
            Thread.sleep(25);
        }
        fail(path + " answered " + answer.status + ": " + answer.text);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Answer answer) throws IOException {
        assertEquals(200, answer.status, answer.text);
        return JSON.readValue(answer.bytes, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> packages(Map<String, Object> repodata, String key) {
        return repodata.get(key) == null ? Map.of() : (Map<String, Map<String, Object>>) repodata.get(key);
    }

    private static String indexJson(String name, String version, String build, int buildNumber, String depends) {
        return "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"build\":\"" + build + "\","
                + "\"build_number\":" + buildNumber + ",\"depends\":" + depends + ",\"license\":\"BSD-3-Clause\","
                + "\"license_family\":\"BSD\",\"subdir\":\"linux-64\",\"platform\":\"linux\",\"arch\":\"x86_64\","
                + "\"timestamp\":" + TIME + "}";
    }

    /**
     * A .tar.bz2 package: info/index.json and a file of the package.
     */
    private static byte[] tarBz2(String name, String version, String build, int buildNumber, String depends)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(out))) {
            entry(tar, "info/index.json", indexJson(name, version, build, buildNumber, depends));
            entry(tar, "lib/" + name + ".txt", name + " " + version);
        }
        return out.toByteArray();
    }

    private static byte[] tarBz2WithoutIndex() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(out))) {
            entry(tar, "lib/plain.txt", "no metadata");
        }
        return out.toByteArray();
    }

    /**
     * A .conda package: a zip of metadata.json and the zstd tars info-*.tar.zst (info/index.json) and pkg-*.tar.zst.
     */
    private static byte[] condaPackage(String name, String version, String build, int buildNumber, String depends)
            throws IOException {
        String base = name + "-" + version + "-" + build;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
            zipEntry(zip, "metadata.json", "{\"conda_pkg_format_version\":2}".getBytes(StandardCharsets.UTF_8));
            zipEntry(zip, "pkg-" + base + ".tar.zst", tarZst("lib/" + name + ".txt", name));
            zipEntry(zip, "info-" + base + ".tar.zst", tarZst("info/index.json",
                    indexJson(name, version, build, buildNumber, depends)));
        }
        return out.toByteArray();
    }

    private static byte[] tarZst(String path, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new ZstdCompressorOutputStream(out))) {
            entry(tar, path, text);
        }
        return out.toByteArray();
    }

    private static void zipEntry(ZipArchiveOutputStream zip, String path, byte[] bytes) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(path);
        entry.setTime(new Date(0).getTime());
        zip.putArchiveEntry(entry);
        zip.write(bytes);
        zip.closeArchiveEntry();
    }
}
