package org.talleto.addon.helm;

import static org.talleto.start.TestArchives.entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jalrenor.repomd.helm.model.HelmChartMetadata;
import org.jalrenor.repomd.helm.model.HelmIndexYamlMetadata;
import org.jalrenor.repomd.helm.utils.HelmUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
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
 * The Helm jobs as the program serves them under /api/helm: the start's local, remote and virtual Helm repositories,
 * the remote over a chart server the test serves on 127.0.0.1. Index upkeep, reindex and the virtual's merged index
 * sit behind the licence check (the core reaches them through addonByType), so the tests run them on the add-on's
 * own bean.
 */
class HelmJobsTest {

    private static final String FORM = "Content-Type: application/x-www-form-urlencoded";

    @TempDir
    File home;

    private UpstreamServer chartServer;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private HelmAddonImpl helm;

    @BeforeEach
    void start() throws Exception {
        chartServer = UpstreamServer.byUri();
        String upstream = chartServer.url();
        chartServer.hosted.put("/charts/gamma-3.0.0.tgz", chart("gamma", "3.0.0", ""));
        chartServer.hosted.put("/index.yaml", ("apiVersion: v1\nentries:\n"
                + "  gamma:\n  - name: gamma\n    version: 3.0.0\n    urls:\n    - " + upstream + "/charts/gamma-3.0.0.tgz\n"
                + "  alpha:\n  - name: alpha\n    version: 0.2.0\n    description: upstream copy\n    urls:\n"
                + "    - alpha-0.2.0.tgz\n"
                + "generated: \"2020-01-01T00:00:00Z\"\n").getBytes(StandardCharsets.UTF_8));
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // no base URL: the local indexes write local:// URLs, which the virtual's merged index points at itself
        settings.setProperty("urlBase", "");
        settings.setProperty("repo.helm-remote.url", upstream);
        settings.setProperty("repo.helm-remote.helm.chartsBaseUrl", upstream + "/charts");
        settings.setProperty("repo.helm-remote.retrievalCachePeriodSecs", "0");
        settings.setProperty("repo.helm.excludesPattern", "private/**");
        program = new RunningProgram(settings, "/api/helm/");
        context = program.boot().getContext();
        helm = context.getBean(HelmAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        chartServer.close();
    }

    @Test
    void uploadsChartsAndReindexesTheLocalIndex() throws Exception {
        byte[] alpha9 = chart("alpha", "0.9.0", "");
        assertEquals(201, put("helm-local/alpha-0.9.0.tgz", alpha9).status);
        assertEquals(201, put("helm-local/stable/alpha-0.10.0.tgz", chart("alpha", "0.10.0", "")).status);
        assertEquals(201, put("helm-local/alpha-0.10.0-rc.1.tgz", chart("alpha", "0.10.0-rc.1", "")).status);

        helm.requestReindexRepo("helm-local", true);
        HelmIndexYamlMetadata index = awaitIndex("helm-local", 3);
        assertEquals("v1", index.apiVersion);
        assertNotNull(index.generated);
        List<String> order = index.entries.get("alpha").stream().map(version -> version.version)
                .collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("0.10.0", "0.10.0-rc.1", "0.9.0"), order, "newest first, numbers compared as numbers");
        HelmChartMetadata newest = index.entries.get("alpha").first();
        assertEquals(List.of("local://stable/alpha-0.10.0.tgz"), newest.urls);
        assertEquals("1.0", newest.appVersion);
        assertEquals(DigestUtils.sha256Hex(alpha9), index.entries.get("alpha").last().digest);
        assertEquals("0.10.0", context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("helm-local", "stable/alpha-0.10.0.tgz")).getFirst("chart.version"));
    }

    @Test
    void keepsTheIndexInStepWithChartsStoredAndDeleted() throws Exception {
        assertEquals(201, put("helm-local2/beta-1.0.0.tgz", chart("beta", "1.0.0", "")).status);
        assertEquals(201, put("helm-local2/beta-1.1.0.tgz", chart("beta", "1.1.0", "")).status);
        // what the storage interceptor hands the add-on after each deploy
        helm.addHelmPackage(stored("helm-local2", "beta-1.0.0.tgz"));
        helm.addHelmPackage(stored("helm-local2", "beta-1.1.0.tgz"));
        awaitIndex("helm-local2", 2);

        StoredItem deleted = stored("helm-local2", "beta-1.0.0.tgz");
        assertEquals(403, program.call("DELETE", "helm-local2/beta-1.0.0.tgz", null, null).status);
        assertEquals(204, program.call("DELETE", "helm-local2/beta-1.0.0.tgz", null, "admin").status);
        helm.removeHelmPackage(deleted);
        HelmIndexYamlMetadata index = awaitIndex("helm-local2", 1);
        assertEquals("1.1.0", index.entries.get("beta").first().version);
        assertEquals(404, program.get("helm-local2/beta-1.0.0.tgz").status);
    }

    @Test
    void fetchesChartsFromTheLocalTheRemoteAndTheVirtual() throws Exception {
        byte[] alpha = chart("alpha", "0.1.0", "");
        put("helm-local/alpha-0.1.0.tgz", alpha);

        assertArrayEquals(alpha, program.get("helm-local/alpha-0.1.0.tgz").bytes);
        // the remote takes its charts from its charts base URL
        Answer remote = program.get("helm-remote/gamma-3.0.0.tgz");
        assertEquals(200, remote.status);
        assertArrayEquals(chartServer.hosted.get("/charts/gamma-3.0.0.tgz"), remote.bytes);
        assertArrayEquals(alpha, program.get("helm/alpha-0.1.0.tgz").bytes);
        assertArrayEquals(remote.bytes, program.get("helm/gamma-3.0.0.tgz").bytes);
        assertEquals(1, chartServer.hits.get("/charts/gamma-3.0.0.tgz").get(), "served from the remote's cache");
        assertEquals(404, program.get("helm/missing-1.0.0.tgz").status);
        // a path the virtual's patterns exclude is not looked for in its members
        put("helm-local/private/alpha-0.1.0.tgz", alpha);
        assertEquals(200, program.get("helm-local/private/alpha-0.1.0.tgz").status);
        Answer excluded = program.get("helm/private/alpha-0.1.0.tgz");
        assertEquals(404, excluded.status);
        assertTrue(excluded.text.contains("Unable to find package"), excluded.text);
        assertEquals(404, program.get("no-such-repo/index.yaml").status);
        // the remote's index.yaml expires (it is an index), its charts don't
        assertTrue(program.get("helm-remote/index.yaml").text.contains("gamma"));
        assertTrue(program.get("helm-remote/index.yaml").text.contains("gamma"));
        assertEquals(2, chartServer.hits.get("/index.yaml").get());
    }

    @Test
    void mergesTheIndexesOfTheVirtualsMembers() throws Exception {
        put("helm-local/alpha-0.2.0.tgz", chart("alpha", "0.2.0", ""));
        put("helm-local2/beta-1.0.0.tgz", chart("beta", "1.0.0", ""));
        helm.requestReindexRepo("helm-local", true);
        helm.requestReindexRepo("helm-local2", true);
        awaitIndex("helm-local", 1);
        awaitIndex("helm-local2", 1);

        String requestUrl = "http://127.0.0.1:9999";
        RepoPath merged = helm.requestVirtualHelmCustomMetadataCalculation(
                RepoPathFactory.create("helm", "index.yaml"), requestUrl);
        assertTrue(merged.getPath().startsWith(".index/"), merged.getPath());
        HelmIndexYamlMetadata index = read(merged);
        assertEquals(List.of("alpha", "beta", "gamma"), new ArrayList<>(new java.util.TreeSet<>(index.entries.keySet())));
        SortedSet<HelmChartMetadata> alpha = index.entries.get("alpha");
        assertEquals(1, alpha.size(), "a local version wins over the remote's same version");
        assertEquals("The alpha chart", alpha.first().description);
        assertEquals(List.of(requestUrl + "/api/helm/helm/alpha-0.2.0.tgz"), alpha.first().urls);
        assertEquals(List.of(requestUrl + "/api/helm/helm/gamma-3.0.0.tgz"), index.entries.get("gamma").first().urls);
        assertEquals(merged, helm.requestVirtualHelmCustomMetadataCalculation(
                RepoPathFactory.create("helm", "index.yaml"), requestUrl), "the same caller gets the cached index");

        // a local member's change evicts the virtual's cached indexes
        helm.invokeVirtualMetadataEviction(context.getBean(InternalRepositoryService.class)
                .localRepoDescriptorByKey("helm-local"));
        assertFalse(context.getBean(InternalRepositoryService.class).exists(merged));
    }

    @Test
    void mergesTheLocalsWhenTheRemoteIndexHasNoEntries() throws Exception {
        chartServer.hosted.put("/index.yaml", "apiVersion: v1\ngenerated: \"2020-01-01T00:00:00Z\"\n"
                .getBytes(StandardCharsets.UTF_8));
        put("helm-local/alpha-0.2.0.tgz", chart("alpha", "0.2.0", ""));
        helm.requestReindexRepo("helm-local", true);
        awaitIndex("helm-local", 1);

        RepoPath merged = helm.requestVirtualHelmCustomMetadataCalculation(
                RepoPathFactory.create("helm", "index.yaml"), "http://127.0.0.1:9999");
        assertEquals(List.of("alpha"), new ArrayList<>(read(merged).entries.keySet()));
    }

    @Test
    void reindexNeedsManageAndAHelmLocalRepository() throws Exception {
        assertEquals(401, program.call("POST", "helm-local/reindex", "", null, FORM).status);
        Answer scheduled = program.call("POST", "helm-local/reindex", "", "admin", FORM);
        assertEquals(200, scheduled.status);
        assertTrue(scheduled.text.contains("scheduled"), scheduled.text);
        Answer npm = program.call("POST", "npm-local/reindex", "", "admin", FORM);
        assertEquals(404, npm.status);
        assertTrue(npm.text.contains("only allowed for Helm local"), npm.text);
        assertEquals(404, program.call("POST", "helm/reindex", "", "admin", FORM).status);
    }

    @Test
    void chartsAreDeployedToLocalRepositoriesOnly() throws Exception {
        byte[] alpha = chart("alpha", "0.1.0", "");
        assertEquals(405, put("helm/alpha-0.1.0.tgz", alpha).status);
        assertEquals(405, put("helm-remote/alpha-0.1.0.tgz", alpha).status);
        assertEquals(403, program.call("PUT", "helm-local/alpha-0.1.0.tgz", null, null).status);
    }

    @Test
    void showsChartMetadata() throws Exception {
        put("helm-local/delta-2.0.0.tgz", chart("delta", "2.0.0", "dependencies:\n- name: common\n"
                + "  version: 1.x\n  repository: https://charts.example.com\n"));
        put("helm-local/legacy-1.0.0.tgz", chart("legacy", "1.0.0", null));
        put("helm-local/notes.txt", "text".getBytes(StandardCharsets.UTF_8));

        HelmMetadataInfo info = helm.getMetadataToUiModel(RepoPathFactory.create("helm-local", "delta-2.0.0.tgz"));
        assertEquals("delta", info.getHelmInfo().getName());
        assertEquals("2.0.0", info.getHelmInfo().getVersion());
        assertEquals("1.0", info.getHelmInfo().getAppVersion());
        assertEquals(List.of("Ann <ann@example.com>"), info.getHelmInfo().getMaintainers());
        assertEquals("common", info.getHelmDependencies().get(0).getName());
        assertEquals("https://charts.example.com", info.getHelmDependencies().get(0).getRepository());
        // an apiVersion v1 chart names its dependencies in requirements.yaml
        HelmMetadataInfo legacy = helm.getMetadataToUiModel(RepoPathFactory.create("helm-local", "legacy-1.0.0.tgz"));
        assertEquals("redis", legacy.getHelmDependencies().get(0).getName());
        assertNull(helm.getMetadataToUiModel(RepoPathFactory.create("helm-local", "notes.txt")));
        assertNull(helm.getMetadataToUiModel(RepoPathFactory.create("helm-local", "none.tgz")));
        assertTrue(helm.isHelmFile("delta-2.0.0.tgz"));
        assertFalse(helm.isHelmFile("notes.txt"));
    }

    private Answer put(String path, byte[] content) throws IOException {
        return program.send("PUT", path, content, "admin", "Content-Type: application/octet-stream");
    }

    /**
     * A stored chart as a storage event hands it over: its info and properties now.
     */
    private StoredItem stored(String repoKey, String path) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        return new StoredItem(context.getBean(InternalRepositoryService.class).getFileInfo(repoPath),
                context.getBean(PropertiesService.class).getProperties(repoPath));
    }

    /**
     * The repository's index.yaml, served over HTTP, once it lists that many chart versions.
     */
    private HelmIndexYamlMetadata awaitIndex(String repoKey, int versions) throws Exception {
        HelmIndexYamlMetadata index = null;
        for (int i = 0; i < 100; i++) {
            Answer answer = program.get(repoKey + "/index.yaml");
            if (answer.status == 200) {
                index = HelmUtils.getYamlObjectMapper().readValue(answer.bytes, HelmIndexYamlMetadata.class);
                if (index.entries.values().stream().mapToInt(SortedSet::size).sum() == versions) {
                    return index;
                }
            }
            Thread.sleep(50);
        }
        fail("The index of " + repoKey + " has not " + versions + " versions: " + (index == null ? null : index.entries));
        return null;
    }

    private HelmIndexYamlMetadata read(RepoPath repoPath) throws IOException {
        try (InputStream in = context.getBean(InternalRepositoryService.class).getResourceStreamHandle(repoPath)
                .getInputStream()) {
            return HelmUtils.getYamlObjectMapper().readValue(in, HelmIndexYamlMetadata.class);
        }
    }

    /**
     * A chart archive as "helm package" makes it: name/Chart.yaml (apiVersion v2 with the extra YAML given, or
     * apiVersion v1 with a requirements.yaml when it is null), values.yaml and a template, at a fixed entry time.
     */
    static byte[] chart(String name, String version, String extra) throws IOException {
        String chartYaml = "apiVersion: " + (extra == null ? "v1" : "v2") + "\nname: " + name + "\nversion: " + version
                + "\nappVersion: \"1.0\"\ndescription: The " + name + " chart\nmaintainers:\n- name: Ann\n"
                + "  email: ann@example.com\n" + (extra == null ? "" : extra);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            entry(tar, name + "/Chart.yaml", chartYaml);
            entry(tar, name + "/values.yaml", "replicas: 1\n");
            entry(tar, name + "/templates/configmap.yaml", "kind: ConfigMap\n");
            if (extra == null) {
                entry(tar, name + "/requirements.yaml", "dependencies:\n- name: redis\n  version: 10.x\n");
            }
            // a sub-chart's Chart.yaml is not the chart's
            entry(tar, name + "/charts/sub/Chart.yaml", "apiVersion: v2\nname: sub\nversion: 9.9.9\n");
        }
        return bytes.toByteArray();
    }
}
