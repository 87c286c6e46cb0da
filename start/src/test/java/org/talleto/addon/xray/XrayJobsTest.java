package org.talleto.addon.xray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.jalrenor.build.api.Build;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.UserGroupService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.descriptor.repo.XrayRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.TestArchives;
import org.talleto.storage.fs.service.TasksService;
import org.talleto.stubs.xray.XrayServer;

/**
 * The Xray add-on's jobs in the program as the start builds it, connected by the start's settings (xray.url) to the
 * scanning-server stand-in on 127.0.0.1, over npm tarballs the test stores. No licence: addonByType(XrayAddon) answers
 * the default add-on, and the Xray service's own check (AddonsManager.isXrayLicensed) refuses. The jobs are tried from
 * just behind that check, on the add-on bean taken from the context by its own class: the service's check is still
 * asked on every call and still refuses (its answers are kept and asserted), but the refusal is recorded instead of
 * stopping the service.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XrayJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private XrayServer xray;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private XrayAddonImpl addon;
    private XrayServiceImpl service;
    private List<Boolean> checkAnswers;

    @BeforeAll
    void start(@TempDir File home) throws Exception {
        xray = new XrayServer(0, "xray-admin", "xray-password", "3.40.0").supportType("npm", "tgz")
                .policy("npm-local", true, false).policy("npm-local2", true, false);
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("xray.url", xray.url());
        settings.setProperty("xray.indexer.taskIntervalSecs", "1");
        settings.setProperty("xray.repositoriesPolicies.quietPeriodSecs", "0");
        settings.setProperty("xray.cleanupJob.quietPeriodSecs", "0");
        settings.setProperty("repo.npm-local.xrayIndex", "true");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        deploy("npm-local/hello/-/hello-1.0.0.tgz", "hello 1.0.0");

        // the licence check refuses: the core's callers get the default add-on, and the add-on's own service is off
        AddonsManager addonsManager = context.getBean(AddonsManager.class);
        assertTrue(addonsManager.addonByType(XrayAddon.class) instanceof XrayAddonDefault);
        assertFalse(addonsManager.isXrayLicensed());
        addon = context.getBean(XrayAddonImpl.class);
        service = context.getBean(XrayServiceImpl.class);
        assertFalse(addon.isXrayEnabled());
        assertEquals("Xray integration disabled", service.getArtifactXrayInfo(path("npm-local/hello/-/hello-1.0.0.tgz"))
                .getIndexStatus());
        checkAnswers = goBehindTheCheck(service);
        service.initIfNeeded(true);
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
        xray.close();
    }

    /**
     * Keeps the service's licence check (its AddonsManager) and asks it on every call; its refusal is recorded, and
     * the service goes on.
     */
    static List<Boolean> goBehindTheCheck(XrayServiceImpl service) throws Exception {
        Field field = XrayServiceImpl.class.getDeclaredField("addonsManager");
        field.setAccessible(true);
        AddonsManager check = (AddonsManager) field.get(service);
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        field.set(service, Proxy.newProxyInstance(XrayJobsTest.class.getClassLoader(),
                new Class<?>[]{AddonsManager.class}, (proxy, method, args) -> {
                    try {
                        Object answer = method.invoke(check, args);
                        if (method.getName().equals("isXrayLicensed")) {
                            answers.add((Boolean) answer);
                            return true;
                        }
                        return answer;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        return answers;
    }

    @Test
    void registersTheConnectorWithTheScanningServer() {
        assertTrue(addon.isXrayEnabled());
        assertTrue(checkAnswers.stream().noneMatch(answer -> answer), "the check refused every time");
        assertTrue(addon.isXrayAlive(), addon.getOfflineMessage());
        assertTrue(addon.isXrayVersionValid());
        assertEquals("3.40.0", addon.getXrayVersion());
        assertFalse(addon.isXrayConfigMissing());

        // Xray's user on this server: an admin made once with a random password; later calls hand back what is stored
        String password = addon.createXrayUser();
        assertNotNull(password);
        UserGroupService users = context.getBean(UserGroupService.class);
        assertTrue(users.findUser("xray", false).isAdmin());
        assertEquals(users.findUser("xray", false).getPassword(), addon.createXrayUser());
        addon.deleteXrayUser("xray");
        assertNull(users.findUser("xray", false));
        assertNotEquals(password, addon.createXrayUser());

        // the connection removed from the configuration, then configured again
        XrayDescriptor connection = new XrayDescriptor(service.getXrayConfig());
        try {
            addon.removeXrayConfig();
            assertTrue(addon.isXrayConfigMissing());
            assertFalse(addon.isXrayEnabled());
            assertEquals("Xray integration is disabled", addon.getOfflineMessage());
        } finally {
            CentralConfigService configService = context.getBean(CentralConfigService.class);
            MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
            descriptor.setXrayConfig(connection);
            configService.saveEditedDescriptorAndReload(descriptor);
        }
        assertTrue(addon.isXrayAlive(), addon.getOfflineMessage());
    }

    @Test
    void choosesTheIndexedRepositories() throws Exception {
        assertEquals(List.of("npm-local"), names(addon.getXrayIndexedAndNonIndexed(true)));
        assertEquals(List.of("npm-local2", "npm-remote"), names(addon.getXrayIndexedAndNonIndexed(false)));
        // a tarball more; a text file is no type Xray supports
        int potential = addon.getXrayPotentialCountForRepo("npm-local");
        deploy("npm-local/count/-/count-1.0.0.tgz", "count 1.0.0");
        deploy("npm-local/count/readme.txt", "not a package");
        assertEquals(potential + 1, addon.getXrayPotentialCountForRepo("npm-local"));
        try {
            addon.updateXraySelectedIndexedRepos(Arrays.asList(repo("npm-local2", "local"), repo("npm-remote",
                    "remote")));
            assertEquals(List.of("npm-local2", "npm-remote"), names(addon.getXrayIndexedAndNonIndexed(true)));
            addon.setXrayEnabledOnRepos(List.of(repo("npm-remote", "remote")), false);
            assertEquals(List.of("npm-local2"), names(addon.getXrayIndexedAndNonIndexed(true)));
            assertTrue(addon.isXrayConfPerRepoAndIntegrationEnabled("npm-local2"));
            assertFalse(addon.isXrayConfPerRepoAndIntegrationEnabled("npm-remote"));
        } finally {
            addon.updateXraySelectedIndexedRepos(List.of(repo("npm-local", "local")));
        }

        // a repository's download blocking: a watch in Xray made, changed and removed as its configuration is saved
        saveXrayConfigOf("npm-local2", xrayRepoConfig("High"));
        assertEquals("{\"repoKey\":\"npm-local2\",\"artifactoryId\":\"talleto-node1\",\"severity\":\"High\"}",
                xray.watches().get("talleto-node1_npm-local2").toString());
        saveXrayConfigOf("npm-local2", xrayRepoConfig("Critical"));
        assertEquals("Critical", xray.watches().get("talleto-node1_npm-local2").get("severity").asText());
        saveXrayConfigOf("npm-local2", null);
        assertFalse(xray.watches().containsKey("talleto-node1_npm-local2"));
    }

    @Test
    void removesTheWatchOfADeletedRemoteByItsCacheKey() {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        Map<String, RemoteRepoDescriptor> remotes = new LinkedHashMap<>(configService.getMutableDescriptor()
                .getRemoteRepositoriesMap());
        HttpRepoDescriptor remote = new HttpRepoDescriptor();
        remote.setKey("npm-remote2");
        remote.setType(RepoType.Npm);
        remote.setXrayConfig(xrayRepoConfig("High"));
        remotes.put("npm-remote2", remote);
        try {
            saveRemotes(remotes);
            assertTrue(xray.watches().containsKey("talleto-node1_npm-remote2-cache"), xray.watches().toString());
            remotes.remove("npm-remote2");
            saveRemotes(remotes);
            assertFalse(xray.watches().containsKey("talleto-node1_npm-remote2-cache"), xray.watches().toString());
        } finally {
            context.getBean(InternalRepositoryService.class).removeRepository("npm-remote2");
        }
    }

    private void saveRemotes(Map<String, RemoteRepoDescriptor> remotes) {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor edited = edited(configService.getMutableDescriptor());
        edited.setRemoteRepositoriesMap(new LinkedHashMap<>(remotes));
        configService.saveEditedDescriptorAndReload(edited);
    }

    @Test
    void sendsIndexEventsOfStoredFilesAndABuild() throws Exception {
        deploy("npm-local/index/-/index-1.0.0.tgz", "index 1.0.0");
        deploy("npm-local/index/-/index-1.1.0.tgz", "index 1.1.0");
        deploy("npm-local/index/readme.txt", "not a package");
        RepoPath first = path("npm-local/index/-/index-1.0.0.tgz");
        addon.indexRepos(List.of("npm-local"));
        // queued, and marked pending (or already sent by the job, and marked as being indexed)
        assertTrue(List.of("Pending", "Indexing").contains(context.getBean(
                org.talleto.api.properties.PropertiesService.class).getProperties(first).getFirst("xray.index.status")));
        addon.callAddBuildInterceptor(build("app", "7"));

        // the repeating job sends the queued events and empties the queue
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        List<String> sent = xray.events().stream().map(event -> event.get("eventType").asText() + " "
                + event.get("repoKey").asText() + event.get("path").asText()).collect(Collectors.toList());
        assertTrue(sent.containsAll(List.of("created npm-local/index/-/index-1.0.0.tgz",
                "created npm-local/index/-/index-1.1.0.tgz", "build build/app_build-info.json")), sent.toString());
        assertFalse(sent.toString().contains("index/readme.txt"), sent.toString());
        assertEquals("Indexing", context.getBean(org.talleto.api.properties.PropertiesService.class)
                .getProperties(first).getFirst("xray.index.status"));

        // indexed once: walking the repository again queues nothing
        addon.indexRepos(List.of("npm-local"));
        assertTrue(context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
    }

    @Test
    void sendsADebianPackageWithItsComponentId() throws Exception {
        byte[] deb = TestArchives.dpkg("Package: curl\nVersion: 7.0\nArchitecture: amd64\nMaintainer: T <t@example.com>\n"
                + "Description: curl\n", "./usr/share/doc/curl/README", "curl 7.0\n");
        assertEquals(201, program.send("PUT", "deb-local/pool/main/c/curl/curl_7.0_amd64.deb;deb.distribution=stable"
                + ";deb.component=main;deb.architecture=amd64", deb, "admin").status);
        RepoPath curl = path("deb-local/pool/main/c/curl/curl_7.0_amd64.deb");
        PropertiesService properties = context.getBean(PropertiesService.class);
        waitFor(() -> "7.0".equals(properties.getProperties(curl).getFirst("deb.version")));
        addon.indexRepos(List.of("deb-local"));
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        assertTrue(xray.events().stream().anyMatch(event -> event.path("path").asText().endsWith("curl_7.0_amd64.deb")
                && "stable.amd64.curl.7.0".equals(event.path("componentId").asText())), xray.events().toString());
    }

    @Test
    void blocksADownloadTheServerFlagsUntilUnblocked() throws Exception {
        deploy("npm-local/world/-/world-2.0.0.tgz", "world 2.0.0");
        deploy("npm-local/clean/-/clean-1.0.0.tgz", "clean 1.0.0");
        deploy("npm-local2/world/-/world-2.0.0.tgz", "world 2.0.0");
        RepoPath world = path("npm-local/world/-/world-2.0.0.tgz");
        RepoPath clean = path("npm-local/clean/-/clean-1.0.0.tgz");
        xray.flag("npm-local/world/-/world-2.0.0.tgz", "High", "CVE-2026-0001 in world");
        assertTrue(addon.isDownloadBlocked(world));
        ArtifactXrayDownloadStatus status = addon.isDownloadBlockedWithReason(world);
        assertTrue(status.isBlocked());
        assertTrue(status.getBlockReason().contains("CVE-2026-0001"), status.getBlockReason());
        assertFalse(addon.isDownloadBlocked(clean));
        // the folder holds a blocked artifact
        assertTrue(addon.isBlockedFolder(path("npm-local/world")));
        // not a type Xray handles, or a repository not indexed: Xray is not asked
        assertFalse(addon.isHandledByXray(path("npm-local/count/readme.txt")));
        assertFalse(addon.isDownloadBlocked(path("npm-local2/world/-/world-2.0.0.tgz")));

        assertTrue(addon.setAlertIgnored(world));
        assertFalse(addon.isDownloadBlocked(world));
        // with no licence the core's download hook asks the default add-on: served
        assertEquals(200, program.get("npm-local/world/-/world-2.0.0.tgz").status);
    }

    @Test
    void showsAnArtifactsStatusAndSummary() throws Exception {
        deploy("npm-local/sum/-/sum-3.0.0.tgz", "sum 3.0.0");
        RepoPath sum = path("npm-local/sum/-/sum-3.0.0.tgz");
        xray.flag("npm-local/sum/-/sum-3.0.0.tgz", "Medium", "CVE-2026-0002 in sum");
        ArtifactXrayInfo notIndexed = addon.getArtifactXrayInfo(sum);
        assertEquals("Not indexed", notIndexed.getIndexStatus());
        addon.indexRepos(List.of("npm-local"));
        waitFor(() -> "Scanned".equals(addon.getArtifactXrayInfo(sum).getIndexStatus()));
        ArtifactXrayInfo info = addon.getArtifactXrayInfo(sum);
        assertTrue(info.isArtifactProcessed());
        assertTrue(info.isBlocked());
        assertNotNull(info.getIndexLastUpdated());

        String sha2 = context.getBean(org.talleto.api.repo.RepositoryService.class).getFileInfo(sum).getSha2();
        XrayArtifactsSummary summary = addon.getArtifactXraySummary(sha2, List.of(sum), "3.0.0", "npm", true);
        assertNull(summary.getError());
        assertEquals(1, summary.getVersions().size());
        assertEquals(Map.of("Medium", 1), summary.getVersions().get(0).getViolations());
    }

    @Test
    void scansABuild() throws Exception {
        addon.callAddBuildInterceptor(build("shop", "12"));
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        xray.flagBuild("shop", "12", "Critical", "a flagged dependency");
        try (CloseableHttpResponse response = addon.scanBuild(new XrayScanBuild("shop", "12", "ci"))) {
            JsonNode scan = JSON.readTree(EntityUtils.toString(response.getEntity()));
            assertEquals(200, response.getStatusLine().getStatusCode(), scan.toString());
            assertTrue(scan.get("summary").get("fail_build").asBoolean(), scan.toString());
        }
        // a build Xray never heard of: no report, and no closed answer handed back
        assertNull(addon.scanBuild(new XrayScanBuild("shop", "13", "ci")));
    }

    @Test
    void auditsNpmDependenciesThroughTheScanner() throws Exception {
        deploy("npm-local2/left/-/left-1.2.0.tgz", "left 1.2.0");
        xray.flag("npm-local2/left/-/left-1.2.0.tgz", "High", "CVE-2026-0003 in left");
        String audit = "{\"name\":\"app\",\"version\":\"1.0.0\",\"requires\":{\"left\":\"^1.2.0\",\"right\":\"1.0.0\"},"
                + "\"dependencies\":{\"left\":{\"version\":\"1.2.0\"},\"right\":{\"version\":\"1.0.0\"}}}";
        // the core's callers ask addonByType: the default add-on has no scanner
        assertNull(context.getBean(AddonsManager.class).addonByType(XrayAddon.class).npmAuditReport(false, audit, null));
        try (CloseableHttpResponse response = addon.npmAuditReport(false, audit, null)) {
            String report = EntityUtils.toString(response.getEntity());
            assertEquals(200, response.getStatusLine().getStatusCode(), report);
            assertTrue(report.contains("CVE-2026-0003"), report);
            assertFalse(report.contains("\"module_name\":\"right\""), report);
        }
        // a request that is no JSON: Xray is not asked
        assertNull(addon.npmAuditReport(true, "not json", null));
    }

    @Test
    void blocksXrayGloballyAndTakesPolicyChanges() throws Exception {
        RepoPath hello = path("npm-local/hello/-/hello-1.0.0.tgz");
        xray.flag("npm-local/hello/-/hello-1.0.0.tgz", "Low", "CVE-2026-0004 in hello");
        addon.cleanXrayClientCaches();
        assertTrue(addon.isDownloadBlocked(hello));
        try {
            addon.blockXrayGlobally();
            assertFalse(addon.isXrayEnabled());
            assertFalse(addon.isDownloadBlocked(hello));
            assertThrows(IllegalStateException.class, () -> addon.getArtifactXrayInfo(hello));
        } finally {
            addon.unblockXrayGlobally();
        }
        assertTrue(addon.isXrayEnabled());
        assertTrue(addon.isXrayAlive(), addon.getOfflineMessage());
        assertTrue(addon.isDownloadBlocked(hello));

        // the repository's policy no longer blocks downloads: told to the connector, it asks Xray no more
        xray.policy("npm-local", false, false);
        assertTrue(addon.createPolicyChangeNotification(false));
        assertFalse(addon.isDownloadBlocked(hello));
        xray.policy("npm-local", true, false);
        addon.createPolicyChangeNotification(false);
        assertTrue(addon.isDownloadBlocked(hello));

        // blocked artifacts allowed by the configuration
        assertTrue(addon.updateAllowBlockedArtifactsDownload(true));
        assertTrue(addon.isAllowBlockedArtifactsDownload());
        assertFalse(addon.isDownloadBlocked(hello));
        assertTrue(addon.updateAllowBlockedArtifactsDownload(false));
        assertTrue(addon.setBlockUnscannedArtifactsDownloadTimeout(5));
        assertEquals(5, service.getXrayConfig().getBlockUnscannedTimeoutSeconds());
        assertTrue(addon.isDownloadBlocked(hello));

        // the Xray properties of the stored items removed by the cleanup job
        addon.indexRepos(List.of("npm-local"));
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        assertEquals("Indexing", context.getBean(org.talleto.api.properties.PropertiesService.class)
                .getProperties(hello).getFirst("xray.index.status"));
        addon.cleanXrayPropertiesFromDB();
        waitFor(() -> !context.getBean(org.talleto.api.properties.PropertiesService.class).getProperties(hello)
                .keySet().contains("xray.index.status"));
    }

    /**
     * The harmless mistake: the scanning server down (the URL of a port where none listens). The connector says
     * why it is offline, downloads of indexed artifacts are blocked (the configuration does not allow them while Xray
     * is unavailable) until allowed, and index events wait in the queue until the server is back.
     */
    @Test
    void theServerDown() throws Exception {
        String url = service.getXrayConfig().getBaseUrl();
        RepoPath hello = path("npm-local/hello/-/hello-1.0.0.tgz");
        int received = xray.events().size();
        try {
            saveXrayUrl("http://127.0.0.1:" + RunningProgram.freePort());
            assertFalse(addon.isXrayAlive());
            assertNotNull(addon.getOfflineMessage());
            ArtifactXrayDownloadStatus status = addon.isDownloadBlockedWithReason(hello);
            assertTrue(status.isBlocked(), String.valueOf(status.getBlockReason()));
            assertTrue(addon.updateAllowDownloadWhenUnavailable(true));
            assertFalse(addon.isDownloadBlocked(hello));
            assertTrue(addon.updateAllowDownloadWhenUnavailable(false));

            addon.callAddBuildInterceptor(build("offline", "1"));
            Thread.sleep(1500);
            assertEquals(1, context.getBean(TasksService.class).getXrayIndexEventTaskTasks().size());
        } finally {
            saveXrayUrl(url);
        }
        assertTrue(addon.isXrayAlive(), addon.getOfflineMessage());
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        assertEquals("offline", xray.events().get(xray.events().size() - 1).get("buildName").asText());
        assertEquals(received + 1, xray.events().size());
    }

    private void saveXrayUrl(String url) {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getXrayConfig().setBaseUrl(url);
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    /**
     * Saves the central configuration with the local repository's Xray settings replaced (a new descriptor of it,
     * as an edit does).
     */
    private void saveXrayConfigOf(String repoKey, XrayRepoConfig xrayConfig) {
        saveXrayConfigOf(context, repoKey, xrayConfig);
    }

    static void saveXrayConfigOf(ArtifactoryApplicationContext context, String repoKey, XrayRepoConfig xrayConfig) {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor current = configService.getMutableDescriptor();
        MutableCentralConfigDescriptor edited = edited(current);
        Map<String, LocalRepoDescriptor> locals = new LinkedHashMap<>(current.getLocalRepositoriesMap());
        LocalRepoDescriptor repo = new LocalRepoDescriptor();
        repo.setKey(repoKey);
        repo.setType(RepoType.Npm);
        repo.setXrayIndex(locals.get(repoKey).isXrayIndex());
        repo.setXrayConfig(xrayConfig);
        locals.put(repoKey, repo);
        edited.setLocalRepositoriesMap(locals);
        configService.saveEditedDescriptorAndReload(edited);
    }

    /**
     * A new descriptor with the current one's base URL, Xray settings, default proxy and security, as an edit has.
     */
    private static MutableCentralConfigDescriptor edited(MutableCentralConfigDescriptor current) {
        MutableCentralConfigDescriptor edited = new MutableCentralConfigDescriptor();
        edited.setUrlBase(current.getUrlBase());
        edited.setXrayConfig(new XrayDescriptor(current.getXrayConfig()));
        edited.setDefaultProxy(current.getDefaultProxy());
        edited.setSecurity(current.getSecurity());
        return edited;
    }

    static XrayRepoConfig xrayRepoConfig(String severity) {
        XrayRepoConfig config = new XrayRepoConfig();
        config.setEnabled(true);
        config.setMinimumBlockedSeverity(severity);
        return config;
    }

    private static XrayRepo repo(String name, String type) {
        return new XrayRepoModel(name, "Npm", type);
    }

    private static List<String> names(List<XrayRepo> repos) {
        return repos.stream().map(XrayRepo::getName).sorted().collect(Collectors.toList());
    }

    private static Build build(String name, String number) {
        Build build = new Build();
        build.setName(name);
        build.setNumber(number);
        return build;
    }

    static RepoPath path(String repoPath) {
        int slash = repoPath.indexOf('/');
        return RepoPathFactory.create(repoPath.substring(0, slash), repoPath.substring(slash + 1));
    }

    private void deploy(String repoPath, String content) throws Exception {
        assertEquals(201, program.send("PUT", repoPath, content.getBytes(StandardCharsets.UTF_8), "admin",
                "Content-Type: application/octet-stream").status);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
