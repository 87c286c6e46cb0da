/*
 * Boots one program for the whole class and, before each test, starts a fresh XrayServer on a free
 * port, points the settings' xray.url at it and builds an XrayClient from those settings. Tests
 * store files in generic-local over HTTP as admin, turn the stored FileInfo into index events and
 * download-status requests, and check what the client reports and what the server recorded. Server
 * state such as flags, policies, versions and expired tokens is set on the XrayServer between
 * calls. After each test the client and the server are closed; the program, and the files stored
 * in it, last until the end of the class.
 */
package org.talleto.xray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.jalrenor.xray.client.XrayClient;
import org.jalrenor.xray.client.XrayClientImpl;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactVersionRequest;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.stubs.xray.XrayServer;

/**
 * The scanning-server client (023/024) against the scanning-server stand-in on 127.0.0.1, pointed at it by the
 * start's settings (xray.url, xray.user, xray.password), about files the program stores. One program serves the
 * class; each test has a stand-in of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XrayClientTest {

    /**
     * One Jackson mapper reads the JSON bodies of the scan and audit answers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private File home;
    private XrayServer xray;
    private RunningProgram program;
    private Properties settings;
    private File cacheFolder;
    private XrayClient client;

    /**
     * The per-class lifecycle lets this non-static method take the temporary home, which then
     * lasts for every test of the class.
     */
    @BeforeAll
    void startProgram(@TempDir File home) throws Exception {
        this.home = home;
        settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/api/");
    }

    @BeforeEach
    void start(TestInfo test) throws Exception {
        // A server on port 0 with its admin login and version; "jar" is supported as an extension
        // and "=package.json" as a whole file name, as the first test's assertions show.
        xray = new XrayServer(0, "xray-admin", "xray-password", "3.40.0")
                .supportType("generic", "jar", "=package.json");
        // The URL is written back into the settings because client() and the offline test read it
        // from there.
        settings.setProperty("xray.url", xray.url());
        // Each test gets its own cache folder named after its method, so supported types and
        // statuses cached by one test are not read by another.
        cacheFolder = new File(home, "xray/" + test.getTestMethod().get().getName());
        client = client(settings.getProperty("xray.password"));
    }

    @AfterEach
    void stop() {
        client.close();
        xray.close();
    }

    @AfterAll
    void stopProgram() throws Exception {
        program.close();
    }

    /**
     * Builds a client from the current settings with the given password, so a test can swap in a
     * wrong one, and starts its heartbeat before handing it out.
     */
    private XrayClient client(String password) {
        XrayConfig config = new XrayConfig.Builder().url(settings.getProperty("xray.url"))
                .username(settings.getProperty("xray.user")).password(password)
                .artifactoryId(settings.getProperty("serverId")).cacheFolder(cacheFolder.getPath())
                .repositoriesPoliciesUpdateQuietPeriodSeconds(0).build();
        XrayClient xrayClient = new XrayClientImpl(config);
        xrayClient.heartbeat().start();
        return xrayClient;
    }

    @Test
    void registersWithTheServerAndLearnsItsSupportedTypes() {
        // The offline reason is passed as the failure message, so a failing check shows why.
        assertTrue(client.heartbeat().canExecute(), client.heartbeat().getOfflineReason());
        assertEquals("3.40.0", client.heartbeat().getXrayVersion());
        // Both the repository type and the extension match without regard to case: "Generic" and
        // ".JAR" are accepted.
        assertTrue(client.supportedTypes().isArtifactSupportedByXray("Generic", "libs/a-1.0.JAR"));
        assertTrue(client.supportedTypes().isArtifactSupportedByXray("generic", "app/package.json"));
        assertFalse(client.supportedTypes().isArtifactSupportedByXray("generic", "app/other.json"));
        // Only "jar" counts as an extension; the "=package.json" entry is a file name and is left
        // out.
        assertEquals(Set.of("jar"), client.supportedTypes().getXraySupportedExtensionsPerRepoType("generic", false));
        // A type the server was not told about at all throws instead of answering empty.
        assertThrows(IllegalArgumentException.class,
                () -> client.supportedTypes().getXraySupportedExtensionsPerRepoType("maven", false));
    }

    @Test
    void usesAServerOnlyFromTheVersionsThatHaveTheCallsItMakes() throws Exception {
        FileInfo file = store("libs/a-1.0.jar", "first");
        // This policy on generic-local would turn policies mode on; the checks below show the
        // older versions ignore it.
        xray.policy("generic-local", true, true);
        // below 2.12.0 the repositories' policies are not asked for: every repository is checked
        client.close();
        xray.version("2.11.0");
        client = client(settings.getProperty("xray.password"));
        client.repositoriesPolicies().updateRepositoriesPoliciesCache();
        assertTrue(client.repositoriesPolicies().isPoliciesModeDisabled());
        // below 1.12.0 the server is not used at all
        client.close();
        xray.version("1.11.0");
        client = client(settings.getProperty("xray.password"));
        // Alive means the server answered; canExecute is still false because its version is too
        // low.
        assertTrue(client.heartbeat().isAlive());
        assertFalse(client.heartbeat().canExecute());
        ArtifactDownloadStatus status = client.downloadStatus().getDownloadStatus(statusRequest(file), false);
        // The status call fails with no block reason of its own, so the generic message is given.
        assertFalse(status.requestSucceeded());
        assertEquals("Unspecified error occurred.", status.getDownloadBlockReason());
    }

    @Test
    void sendsIndexEventsForStoredFilesAndABuildLoggingInAgainWhenTheTokenExpired() throws Exception {
        FileInfo first = store("libs/a-1.0.jar", "first");
        FileInfo second = store("libs/b-2.0.jar", "second");

        assertTrue(index(first, 1000L).requestSucceeded());
        // Expired tokens make the second event need a fresh login, which the client does on its
        // own, so the event still succeeds.
        xray.expireTokens();
        IndexEventResponse response = index(second, 2000L);
        assertTrue(response.requestSucceeded(), response.statusMessage());
        assertEquals("Index event received", response.getBody());
        IndexEventRequest build = new IndexEventRequest.XrayEventBuilder("build", "build", "app_build-info.json")
                .buildName("app").buildNumber("7").build();
        assertTrue(client.events().sendIndexEvent(build, 3000L).requestSucceeded());

        // The server keeps events in the order received: the two files, then the build.
        List<JsonNode> events = xray.events();
        assertEquals(3, events.size());
        assertEquals("generic-local", events.get(0).get("repoKey").asText());
        assertEquals("/libs/a-1.0.jar", events.get(0).get("path").asText());
        // getSha2 is the SHA-256 checksum that index() sends as sha256; the event time is the
        // created argument, 2000 for the second file.
        assertEquals(first.getSha2(), events.get(0).get("checksums").get("sha256").asText());
        assertEquals(second.getSha1(), events.get(1).get("checksums").get("sha1").asText());
        assertEquals(second.getMd5(), events.get(1).get("checksums").get("md5").asText());
        assertEquals(2000L, events.get(1).get("eventTime").asLong());
        assertEquals("app", events.get(2).get("buildName").asText());
    }

    @Test
    void sendsNamesOutsideLatin1Unchanged() {
        // Cyrillic names lie outside Latin-1; the recorded event must hold them exactly as sent.
        IndexEventRequest build = new IndexEventRequest.XrayEventBuilder("build", "build", "приложение_build-info.json")
                .buildName("приложение").buildNumber("7").build();
        assertTrue(client.events().sendIndexEvent(build, 1000L).requestSucceeded());
        assertEquals("приложение", xray.events().get(0).get("buildName").asText());
    }

    @Test
    void blocksTheDownloadOfAFlaggedArtifactUntilItIsUnblocked() throws Exception {
        FileInfo flagged = store("libs/a-1.0.jar", "first");
        FileInfo clean = store("libs/b-2.0.jar", "second");
        index(flagged, 1000L);
        index(clean, 1000L);
        // The flag is keyed by repository and path and carries a High severity with its
        // vulnerability id, which comes back as the block reason.
        xray.flag("generic-local/libs/a-1.0.jar", "High", "CVE-2026-0001");

        ArtifactDownloadStatus status = client.downloadStatus().getDownloadStatus(statusRequest(flagged), false);
        assertTrue(status.getDownloadBlocked());
        assertEquals("CVE-2026-0001", status.getDownloadBlockReason());
        assertFalse(client.downloadStatus().getDownloadStatus(statusRequest(clean), false).getDownloadBlocked());

        // Unblocking also updates the cached status: the next unforced call already reports the
        // file as downloadable.
        assertTrue(client.downloadStatus().unblockArtifact(statusRequest(flagged)).requestSucceeded());
        assertFalse(client.downloadStatus().getDownloadStatus(statusRequest(flagged), false).getDownloadBlocked());
        // a status once known is answered from the cache until an update is forced
        xray.flag("generic-local/libs/b-2.0.jar", "Low", "CVE-2026-0002");
        assertFalse(client.downloadStatus().getDownloadStatus(statusRequest(clean), false).getDownloadBlocked());
        assertTrue(client.downloadStatus().getDownloadStatus(statusRequest(clean), true).getDownloadBlocked());
        // a type the server does not scan is never blocked
        xray.flag("generic-local/docs/readme.txt", "High", "CVE-2026-0003");
        // readme.txt has the txt extension, outside the supported types, so it is reported
        // unsupported and left unblocked despite its flag.
        ArtifactDownloadStatus unsupported = client.downloadStatus().getDownloadStatus(
                new ArtifactDownloadStatusRequest("node1", "generic-local", "docs/readme.txt", "generic", "x", false),
                false);
        assertFalse(unsupported.getDownloadBlocked());
        assertEquals("Artifact not supported by Xray", unsupported.getDownloadBlockReason());
    }

    @Test
    void givesAnArtifactsDetailsAndTheViolationsSummaryOfItsVersions() throws Exception {
        FileInfo flagged = store("libs/a-1.0.jar", "first");
        FileInfo clean = store("libs/a-2.0.jar", "second");
        index(flagged, 1000L);
        index(clean, 1000L);
        xray.flag("generic-local/libs/a-1.0.jar", "Critical", "CVE-2026-0001");

        ArtifactMetadataResponse details = client.artifactMetadata().getArtifactMetadata(new ArtifactMetadataRequest(
                "node1", "generic-local", "generic", "libs/a-1.0.jar", flagged.getSha2()));
        assertTrue(details.requestSucceeded(), details.statusMessage());
        assertEquals("Scanned", details.getStatus());
        // The status time 1000 is the created time given to index() for this file.
        assertEquals(1000L, details.getStatusLastUpdated());
        assertTrue(details.isArtifactProcessed());
        assertTrue(details.getArtifactDownloadStatus().getDownloadBlocked());
        // the details' download status is kept for the download checks
        assertTrue(client.downloadStatus().getDownloadStatus(statusRequest(flagged), false).getDownloadBlocked());

        // Three versions: 1.0 is flagged Critical, 2.0 is indexed clean, and 3.0 was never stored
        // and carries the checksum "none"; the answer keeps the request's order, so indexes 0, 1
        // and 2 match them.
        ArtifactSummaryResponse summary = client.artifactMetadata().getArtifactSummary(new ArtifactSummaryRequest(
                "node1", "generic", List.of(
                new ArtifactVersionRequest("1.0", List.of("generic-local/libs/a-1.0.jar"), flagged.getSha2()),
                new ArtifactVersionRequest("2.0", List.of("generic-local/libs/a-2.0.jar"), clean.getSha2()),
                new ArtifactVersionRequest("3.0", List.of("generic-local/libs/a-3.0.jar"), "none")), true));
        assertTrue(summary.requestSucceeded(), summary.statusMessage());
        assertEquals("1.0", summary.getVersions().get(0).getVersion());
        assertEquals(Map.of("Critical", 1), summary.getVersions().get(0).getViolations());
        assertEquals("No violations", summary.getVersions().get(1).getStatus());
        assertEquals("Not indexed", summary.getVersions().get(2).getStatus());
    }

    @Test
    void scansAnIndexedBuild() throws Exception {
        client.events().sendIndexEvent(new IndexEventRequest.XrayEventBuilder("build", "build", "app_build-info.json")
                .buildName("app").buildNumber("7").build(), 1000L);
        // The build is flagged with one High finding under the name and number sent in the index
        // event above.
        xray.flagBuild("app", "7", "High", "CVE-2026-0004");

        try (CloseableHttpResponse scan = client.events().scanBuildEvent(new ScanBuildRequest("app", "7", "test"))) {
            assertEquals(200, scan.getStatusLine().getStatusCode());
            JsonNode summary = JSON.readTree(EntityUtils.toString(scan.getEntity())).get("summary");
            // One flag gives one alert, and the build is reported with fail_build true.
            assertEquals(1, summary.get("total_alerts").asInt());
            assertTrue(summary.get("fail_build").asBoolean());
        }
        // a build Xray never heard of: no report, and no closed answer handed back
        assertNull(client.events().scanBuildEvent(new ScanBuildRequest("app", "8", "test")));
    }

    @Test
    void auditsAnNpmDependencyTree() throws Exception {
        // The flag sits on the npm-local path of the left-pad 1.0.0 tarball, the version the
        // dependency tree below names.
        xray.flag("npm-local/left-pad/-/left-pad-1.0.0.tgz", "Medium", "Regular expression denial of service");
        // The tree has three top-level dependencies, and wrapper pulls in left-pad 1.0.0 once
        // more.
        JsonNode request = JSON.readTree("{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{"
                + "\"left-pad\":{\"version\":\"1.0.0\"},"
                + "\"wrapper\":{\"version\":\"2.0.0\",\"dependencies\":{\"left-pad\":{\"version\":\"1.0.0\"}}},"
                + "\"right-pad\":{\"version\":\"1.0.0\"}}}");
        // The enhance report adds two low vulnerabilities and no advisories; the answer keeps that
        // low count next to its own findings.
        JsonNode enhance = JSON.readTree("{\"advisories\":{},\"metadata\":{\"vulnerabilities\":{\"low\":2}}}");

        try (CloseableHttpResponse audit = client.npmAudit().audit(
                new XrayNpmAuditRequest(false, request, enhance))) {
            assertEquals(200, audit.getStatusLine().getStatusCode());
            JsonNode report = JSON.readTree(EntityUtils.toString(audit.getEntity(), StandardCharsets.UTF_8));
            JsonNode advisory = report.get("advisories").elements().next();
            assertEquals("left-pad", advisory.get("module_name").asText());
            // The server's Medium severity is reported as npm's "moderate".
            assertEquals("moderate", advisory.get("severity").asText());
            // left-pad is reached twice, directly and through wrapper, so its finding has 2 paths.
            assertEquals(2, advisory.get("findings").get(0).get("paths").size());
            assertEquals(1, report.get("metadata").get("vulnerabilities").get("moderate").asInt());
            assertEquals(2, report.get("metadata").get("vulnerabilities").get("low").asInt());
            // The dependency count is 4: left-pad, wrapper, right-pad, and the left-pad nested
            // under wrapper.
            assertEquals(4, report.get("metadata").get("dependencies").asInt());
        }
    }

    @Test
    void followsTheRepositoriesPoliciesAsTheyChange() throws Exception {
        FileInfo flagged = store("libs/a-1.0.jar", "first");
        FileInfo unscanned = store("libs/b-2.0.jar", "second");
        index(flagged, 1000L);
        xray.flag("generic-local/libs/a-1.0.jar", "High", "CVE-2026-0001");
        // No policy has been set yet, so policies mode starts out disabled.
        assertTrue(client.repositoriesPolicies().isPoliciesModeDisabled());

        // The two booleans come back as XrayRepoPolicySettings(false, true); with the first false,
        // even a forced status check leaves the flagged file downloadable.
        xray.policy("generic-local", false, true);
        client.repositoriesPolicies().updateRepositoriesPoliciesCache();
        assertFalse(client.repositoriesPolicies().isPoliciesModeDisabled());
        XrayRepoPolicySettings policy = client.repositoriesPolicies().getRepositoryPolicySettings("generic-local");
        assertEquals(new XrayRepoPolicySettings(false, true), policy);
        // A repository without a policy gets null, not a default.
        assertNull(client.repositoriesPolicies().getRepositoryPolicySettings("npm-local"));
        assertFalse(client.downloadStatus().getDownloadStatus(statusRequest(flagged), true).getDownloadBlocked());
        // The second file was never indexed, so its status reports that it is not yet scanned.
        assertEquals("Artifact not yet scanned",
                client.downloadStatus().getDownloadStatus(statusRequest(unscanned), true).getDownloadBlockReason());

        // With the first boolean true, the forced check now blocks the flagged file.
        xray.policy("generic-local", true, false);
        client.repositoriesPolicies().updateRepositoriesPoliciesCache();
        assertEquals(new XrayRepoPolicySettings(true, false),
                client.repositoriesPolicies().getRepositoryPolicySettings("generic-local"));
        assertTrue(client.downloadStatus().getDownloadStatus(statusRequest(flagged), true).getDownloadBlocked());
    }

    @Test
    void withTheServerDownNothingIsSentAndOnlyTheGlobalBlockBlocks() throws Exception {
        FileInfo file = store("libs/a-1.0.jar", "first");
        client.close();
        // The server is closed while its URL stays in the settings, so the new client connects to
        // a port where nothing listens.
        xray.close();
        XrayConfig.Builder config = new XrayConfig.Builder().url(settings.getProperty("xray.url"))
                .username("xray-admin").password("xray-password").cacheFolder(cacheFolder.getPath());
        client = new XrayClientImpl(config.build());
        client.heartbeat().start();

        assertFalse(client.heartbeat().isAlive());
        assertTrue(client.heartbeat().getOfflineReason().startsWith("Xray server is unreachable : "),
                client.heartbeat().getOfflineReason());
        // the supported types last told are read from the cache folder
        assertTrue(client.supportedTypes().isArtifactSupportedByXray("generic", "libs/a-1.0.jar"));
        IndexEventResponse sent = index(file, 1000L);
        assertFalse(sent.requestSucceeded());
        // the connector first asks for a token, and that is what fails
        assertTrue(sent.statusMessage().startsWith("Failed to login to Xray : Failed to request token from Xray: Connect to "
                + settings.getProperty("xray.url").substring("http://".length())), sent.statusMessage());
        // By default an unreachable server leaves downloads unblocked, and the npm audit returns
        // null.
        assertFalse(client.downloadStatus().getDownloadStatus(statusRequest(file), false).getDownloadBlocked());
        assertNull(client.npmAudit().audit(new XrayNpmAuditRequest(true, JSON.createObjectNode(), null)));

        // reloadConfig swaps in the same settings with blockOnError set, and the next status check
        // blocks with the generic reason.
        client.reloadConfig(config.blockOnError(true).build());
        ArtifactDownloadStatus blocked = client.downloadStatus().getDownloadStatus(statusRequest(file), false);
        assertTrue(blocked.getDownloadBlocked());
        assertEquals("Unspecified error occurred.", blocked.getDownloadBlockReason());
    }

    @Test
    void aWrongPasswordFailsTheLoginButNotTheVersionCheck() throws Exception {
        client.close();
        client = client("wrong");
        FileInfo file = store("libs/a-1.0.jar", "first");

        // The version is still read though the password is wrong, while the index event fails at
        // login and the server records no event.
        assertEquals("3.40.0", client.heartbeat().getXrayVersion());
        IndexEventResponse response = index(file, 1000L);
        assertFalse(response.requestSucceeded());
        assertTrue(response.statusMessage().startsWith("Failed to login to Xray : "), response.statusMessage());
        assertTrue(xray.events().isEmpty());
    }

    /**
     * Deploys the text to generic-local as admin, expecting 201, and returns the stored file's
     * info, whose checksums the events and status requests carry.
     */
    private FileInfo store(String path, String content) throws Exception {
        assertEquals(201, program.send("PUT", "generic-local/" + path, content.getBytes(StandardCharsets.UTF_8),
                "admin", "Content-Type: application/octet-stream").status);
        return program.boot().getContext().getBean(InternalRepositoryService.class)
                .getFileInfo(RepoPathFactory.create("generic-local", path));
    }

    private IndexEventResponse index(FileInfo file, long created) {
        IndexEventRequest event = new IndexEventRequest.XrayEventBuilder("created", file.getRepoKey(),
                file.getRepoPath().getPath()).sha1(file.getSha1()).sha256(file.getSha2()).md5(file.getMd5())
                .downloadUrl(program.url(file.getRepoKey() + "/" + file.getRepoPath().getPath()))
                .artifactoryId(settings.getProperty("serverId")).build();
        return client.events().sendIndexEvent(event, created);
    }

    private ArtifactDownloadStatusRequest statusRequest(FileInfo file) {
        // Asks about the file as a generic artifact by its SHA-256, with the server id taken from
        // the settings as in index().
        return new ArtifactDownloadStatusRequest(settings.getProperty("serverId"), file.getRepoKey(),
                file.getRepoPath().getPath(), "generic", file.getSha2(), false);
    }
}
