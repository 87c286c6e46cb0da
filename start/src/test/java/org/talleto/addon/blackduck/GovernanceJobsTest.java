/*
 * Boots one program instance against a catalog server started in the same process, and calls the
 * governance add-on bean directly. It covers component lookups of stored Maven jars, the
 * external-id override, build checks that create, submit and discard component requests, request
 * review and connection tests. One test instance serves the whole class: start() seeds the server
 * with two catalog components, two knowledge-base releases and two applications, then deploys five
 * jars, and every test shares that state. Only the first test is pinned by @Order. The two build
 * tests use different applications, so their requests do not mix.
 */
package org.talleto.addon.blackduck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum;
import com.blackducksoftware.sdk.codecenter.request.data.RequestSummary;
import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildType;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Governance;
import org.jalrenor.build.api.Module;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.governance.BlackDuckApplicationInfo;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.rest.compliance.FileComplianceInfo;
import org.talleto.build.BuildServiceImpl;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.stubs.codecenter.CodeCenterServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Governance (Code Center): the component, licences and vulnerabilities of stored Maven files, the override of their
 * external id, the checks of a published build (requests of its application created, submitted, discarded), the
 * review of those requests, and the connection test; over the Code Center stand-in on 127.0.0.1. The add-on sits
 * behind the licence check (the core reaches it through addonByType, which answers the core's default add-on), so
 * the jobs run on the add-on bean taken from the context by its own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GovernanceJobsTest {

    /**
     * The catalog server is built with these credentials; the connection test uses them, and a
     * changed password makes it answer 401.
     */
    private static final String USER = "codecenter-admin";
    private static final String PASSWORD = "codecenter-password";

    /**
     * Static because the lifecycle is per class, so the home lasts for every test.
     */
    @TempDir
    static File home;

    private CodeCenterServer codeCenter;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private BlackDuckAddonImpl addon;
    /**
     * Kept for their ids, which the tests use to change approval status and to check lookups.
     */
    private Component commonsIo;
    private Component badLib;

    /**
     * Each jar has its own content, so each has its own checksum, and dependency() derives
     * checksums that match the deployed files.
     */
    private final byte[] commonsIoJar = bytes("the commons-io jar");
    private final byte[] badLibJar = bytes("the bad-lib jar");
    private final byte[] kbLibJar = bytes("the kb-lib jar");
    private final byte[] kbToolJar = bytes("the kb-tool jar");
    private final byte[] renamedJar = bytes("commons-io under another name");

    @BeforeAll
    void start() throws Exception {
        // Port 0 lets the server pick a free port, read back through getUrl.
        codeCenter = new CodeCenterServer(0, USER, PASSWORD);
        commonsIo = codeCenter.addCatalogComponent("commons-io", "2.4", "Apache-2.0");
        // A Maven external id "group:artifact:version" maps to a catalog component; the renamed
        // jar's coordinates are left unmapped.
        codeCenter.mapExternalId("maven", "org.apache:commons-io:2.4", commonsIo);
        codeCenter.addVulnerability(commonsIo.getId().getId(), "CVE-2021-29425", "Medium", "Path traversal");
        badLib = codeCenter.addCatalogComponent("bad-lib", "1.0", "GPL-3.0");
        codeCenter.mapExternalId("maven", "org.example:bad-lib:1.0", badLib);
        codeCenter.addVulnerability(badLib.getId().getId(), "CVE-2020-0001", "High", "Remote code execution");
        KbComponent kbLib = codeCenter.addKbComponent("kb-lib", "MIT");
        // A knowledge-base component is reached only through a mapped release, so lookups of
        // kb-lib see version 3.1.
        codeCenter.mapExternalId("maven", "org.kb:kb-lib:3.1", codeCenter.addKbRelease(kbLib, "3.1"));
        KbComponent kbTool = codeCenter.addKbComponent("kb-tool", "BSD-3-Clause");
        codeCenter.mapExternalId("maven", "org.kb:kb-tool:1.0", codeCenter.addKbRelease(kbTool, "1.0"));
        // shop is pending and store is approved; the application info test reads back "Pending"
        // for shop.
        codeCenter.addApplication("shop", "1.0", "owner", ApprovalStatusEnum.PENDING);
        codeCenter.addApplication("store", "2.0", "owner", ApprovalStatusEnum.APPROVED);

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // Points the add-on at the catalog server started above.
        settings.setProperty("blackduck.serverUri", codeCenter.getUrl());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        // Fetched by its own class, so calls reach the add-on itself and not the default one that
        // addonByType answers.
        addon = context.getBean(BlackDuckAddonImpl.class);
        // Each deploy asserts 201, so a failed upload stops the class before any test runs.
        deploy("governance-local/org/apache/commons-io/2.4/commons-io-2.4.jar", commonsIoJar);
        deploy("governance-local/org/example/bad-lib/1.0/bad-lib-1.0.jar", badLibJar);
        deploy("governance-local/org/kb/kb-lib/3.1/kb-lib-3.1.jar", kbLibJar);
        deploy("governance-local/org/kb/kb-tool/1.0/kb-tool-1.0.jar", kbToolJar);
        deploy("governance-local/org/renamed/io/2.4/io-2.4.jar", renamedJar);
    }

    @BeforeEach
    void asAdmin() {
        // Both the program's own holder and Spring Security's context get an admin, so direct
        // add-on calls see one whichever they read.
        AuthenticationHolder.setUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                List.of(new SimpleGrantedAuthority("ADMIN"))));
    }

    @AfterAll
    void stop() throws Exception {
        // Clears the thread-bound authentication before the instance shuts down.
        AuthenticationHolder.clear();
        SecurityContextHolder.clearContext();
        program.close();
        codeCenter.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void deploy(String path, byte[] content) throws Exception {
        RunningProgram.Answer answer = program.send("PUT", path, content, "admin");
        assertEquals(201, answer.status, answer.text);
    }

    private static RepoPath path(String path) {
        return RepoPathFactory.create("governance-local", path);
    }

    private Set<String> property(String path, String key) {
        // getProperties gives a key-to-set map; a key that is not there comes back null and is
        // turned into an empty set.
        Set<String> values = context.getBean(PropertiesService.class).getProperties(path(path)).get(key);
        return values == null ? Set.of() : values;
    }

    private BlackDuckAddon licensed() {
        // Goes through the licence check, which here answers the core's default add-on.
        return context.getBean(AddonsManager.class).addonByType(BlackDuckAddon.class);
    }

    private static Dependency dependency(String id, byte[] content, String scope) {
        Dependency dependency = new Dependency();
        dependency.setId(id);
        dependency.setType("jar");
        // Each dependency has exactly one scope, which the scope filters and the request usage
        // depend on.
        dependency.setScopes(new HashSet<>(List.of(scope)));
        dependency.setSha1(DigestUtils.sha1Hex(content));
        dependency.setMd5(DigestUtils.md5Hex(content));
        return dependency;
    }

    private static Build build(String app, String number, boolean discardStale, Dependency... dependencies) {
        Build build = new Build();
        build.setName("shop-build");
        build.setNumber(number);
        // number becomes the last digit of the day, so it must be one character for the timestamp
        // to stay well formed.
        build.setStarted("2026-12-0" + number + "T12:00:00.000+0000");
        build.setType(BuildType.MAVEN);
        BlackDuckProperties blackDuck = new BlackDuckProperties();
        blackDuck.setRunChecks(true);
        // An app such as "shop:1.0" splits into the name "shop" and the version "1.0".
        blackDuck.setAppName(app.split(":")[0]);
        blackDuck.setAppVersion(app.split(":")[1]);
        blackDuck.setIncludePublishedArtifacts(true);
        blackDuck.setAutoCreateMissingComponentRequests(true);
        // Only builds given true may discard stale requests.
        blackDuck.setAutoDiscardStaleComponentRequests(discardStale);
        Governance governance = new Governance();
        governance.setBlackDuckProperties(blackDuck);
        build.setGovernance(governance);
        Module module = new Module();
        module.setId("org.shop:shop:" + number);
        module.setDependencies(new ArrayList<>(List.of(dependencies)));
        build.setModules(List.of(module));
        return build;
    }

    private Map<String, RequestSummary> requestsByComponent(String app) {
        // Requests are keyed by component name, with "?" when the token is not a name and version;
        // toMap throws on a repeated name, so each component may have one request per application.
        return codeCenter.getRequests(app.split(":")[0], app.split(":")[1]).stream().collect(Collectors.toMap(
                r -> r.getApplicationComponentToken().getComponentId() instanceof
                        com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionToken
                        ? ((com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionToken)
                        r.getApplicationComponentToken().getComponentId()).getName() : "?", r -> r));
    }

    /**
     * Runs first: a request updated by hand before anything asked the server.
     */
    @Test
    @Order(1)
    void updatesARequestByHandBeforeAnyCallToTheServer() {
        GovernanceRequestInfo stale = new GovernanceRequestInfo();
        stale.setStatus("Stale");
        // With auto-discard off, the stale update is answered as skipped.
        assertEquals("Update request skipped", addon.updateRequest(build("shop:1.0", "9", false), stale));
    }

    @Test
    void looksUpTheGovernanceInfoOfStoredFiles() {
        // the licence check: the core's default add-on knows nothing of the file
        assertTrue(licensed().isDefault());
        // The default add-on knows nothing of the file, so a null here shows the licence check.
        assertNull(licensed().getBlackduckInfo(path("org/apache/commons-io/2.4/commons-io-2.4.jar")));

        ExternalComponentInfo info = addon.getBlackduckInfo(path("org/apache/commons-io/2.4/commons-io-2.4.jar"));
        assertEquals("commons-io", info.getInfo().getName());
        assertEquals(commonsIo.getId().getId(), info.getInfo().getComponentId());
        assertTrue(info.getInfo().isCatalogComponent());
        assertEquals(List.of("Apache-2.0"), info.getLicense().stream().map(LicensePair::getName)
                .collect(Collectors.toList()));
        // The licence link is the server URL with the licence page and the licence name appended.
        assertEquals(codeCenter.getUrl() + "/codecenter/CCViewLicensePage?licenseName=Apache-2.0",
                info.getLicense().get(0).getLink());
        assertEquals(List.of("CVE-2021-29425"), info.getVulnerabilities().stream()
                .map(BlackDuckVulnerabilities::getName).collect(Collectors.toList()));
        // what was found is kept as the file's properties
        assertEquals(Set.of("Apache-2.0"), property("org/apache/commons-io/2.4/commons-io-2.4.jar",
                "blackduck.cc.license"));
        // The vulnerability names are stored the same way, one property value each.
        assertEquals(Set.of("CVE-2021-29425"), property("org/apache/commons-io/2.4/commons-io-2.4.jar",
                "blackduck.cc.vulnerabilities"));

        // a component of the knowledge base only (its release matched by the external id)
        ExternalComponentInfo kb = addon.getBlackduckInfo(path("org/kb/kb-lib/3.1/kb-lib-3.1.jar"));
        assertFalse(kb.getInfo().isCatalogComponent());
        // With no catalog entry, a placeholder text takes the place of a component id, and the
        // version comes from the release.
        assertEquals("Not found in catalog", kb.getInfo().getComponentId());
        assertEquals("3.1", kb.getInfo().getVersion());
        assertEquals(List.of("MIT"), kb.getLicense().stream().map(LicensePair::getName).collect(Collectors.toList()));

        // the compliance info of a file not yet looked up queries the server, then reads the properties
        FileComplianceInfo compliance = addon.getExternalInfoFromMetadata(path("org/example/bad-lib/1.0/bad-lib-1.0.jar"));
        assertEquals("GPL-3.0", compliance.licenses.get(0).name);
        assertEquals("CVE-2020-0001", compliance.vulnerabilities.get(0).name);
        // a file of no supported package type is not looked up
        assertFalse(addon.isSupportedPackageType(path("org/example/bad-lib/1.0/notes.txt")));
        // A notes.txt file is not of a supported package type, so it gets no lookup and the result
        // is null.
        assertNull(addon.getBlackduckInfo(path("org/example/bad-lib/1.0/notes.txt")));
    }

    @Test
    void overridesAndClearsTheExternalIdOfAFile() {
        String renamed = "org/renamed/io/2.4/io-2.4.jar";
        // its own coordinates (org.renamed:io:2.4) are not known to the server
        assertFalse(addon.queryCodeCenterForPath(path(renamed)));
        // The override makes the next lookup use commons-io's coordinates, so the renamed jar gets
        // its licence properties.
        addon.setComponentExternalIdProperty(path(renamed), "org.apache:commons-io:2.4");
        assertEquals("org.apache:commons-io:2.4", addon.getComponentExternalIdFromProperty(path(renamed)));
        ExternalComponentInfo info = addon.getBlackduckInfo(path(renamed));
        assertEquals("commons-io", info.getInfo().getName());
        assertEquals(Set.of("Apache-2.0"), property(renamed, "blackduck.cc.license"));
        // an empty id clears the override
        addon.setComponentExternalIdProperty(path(renamed), "");
        assertNull(addon.getComponentExternalIdFromProperty(path(renamed)));
        // The stored component id is cleared by its own call, apart from the external-id override.
        addon.clearComponentIdProperty(path(renamed));
        assertNull(addon.getComponentIdFromProperty(path(renamed)));
    }

    @Test
    void runsTheChecksOfAPublishedBuildAndReviewsItsRequests() throws Exception {
        Build first = build("shop:1.0", "1", false, dependency("org.apache:commons-io:2.4", commonsIoJar, "compile"),
                dependency("org.example:bad-lib:1.0", badLibJar, "runtime"),
                dependency("org.kb:kb-tool:1.0", kbToolJar, "test"));
        // the licence check: the upload reaches the core's default add-on, which creates no request
        assertEquals(204, program.call("PUT", "api/build", BuildServiceImpl.JSON.writeValueAsString(first), "admin")
                .status);
        assertEquals(List.of(), codeCenter.getRequests("shop", "1.0"));

        // The direct run creates one request for each of the three dependencies.
        addon.performBlackDuckOnBuildArtifacts(first);
        Map<String, RequestSummary> requests = requestsByComponent("shop:1.0");
        assertEquals(Set.of("commons-io", "bad-lib", "kb-tool"), requests.keySet());
        // created, then submitted together; the knowledge-base component was taken into the catalog for it
        assertTrue(requests.values().stream().allMatch(r -> r.getApprovalStatus() == ApprovalStatusEnum.PENDING
                && r.isInUse()), requests.toString());
        assertEquals("GPL-3.0", requests.get("bad-lib").getLicenseInfo().getNameToken().getName());
        // A dependency in test scope is requested with development-tool usage.
        assertEquals(com.blackducksoftware.sdk.codecenter.request.data.ComponentUsageEnum.DEVELOPMENT_TOOL,
                requests.get("kb-tool").getUsage());

        // review: the requests of the build's components, with the status the server gives them
        codeCenter.setApprovalStatus("shop", "1.0", commonsIo.getId().getId(), ApprovalStatusEnum.APPROVED);
        // A null scope set means that every dependency is reviewed.
        Collection<GovernanceRequestInfo> infos = addon.getGovernanceRequestInfos(first, "shop", "1.0", null);
        Map<String, String> statuses = infos.stream().collect(Collectors.toMap(GovernanceRequestInfo::getComponentName,
                GovernanceRequestInfo::getStatus));
        assertEquals(Map.of("commons-io", "Approved", "bad-lib", "Pending", "kb-tool", "Pending"), statuses);
        GovernanceRequestInfo badLibInfo = infos.stream().filter(i -> i.getComponentName().equals("bad-lib"))
                .findFirst().get();
        assertEquals("CVE-2020-0001", badLibInfo.getVulnerabilities().get(0).getName());
        assertTrue(badLibInfo.getRequestLink().contains("CCRedirectPageName=Request"), badLibInfo.getRequestLink());
        // only the scopes asked for (and unspecified ones)
        assertEquals(Set.of("commons-io"), addon.getGovernanceRequestInfos(first, "shop", "1.0", Set.of("compile"))
                .stream().map(GovernanceRequestInfo::getComponentName).collect(Collectors.toSet()));

        // the application as the server has it
        BlackDuckApplicationInfo application = addon.blackDuckApplicationInfo("shop", "1.0");
        assertEquals("owner", application.getOwner());
        assertEquals("Pending", application.getApprovalStatus());

        // a request updated by hand: the stale one is marked not in use
        badLibInfo.setStatus("Stale");
        Build discarding = build("shop:1.0", "2", true);
        // Build 2 has auto-discard on, so the update succeeds and the server marks bad-lib not in
        // use.
        assertEquals("Update request was successful", addon.updateRequest(discarding, badLibInfo));
        assertFalse(requestsByComponent("shop:1.0").get("bad-lib").isInUse());
    }

    @Test
    void discardsTheRequestsOfComponentsABuildNoLongerHas() {
        // Built first but run last: build 4 creates two requests, then build 3, which lacks
        // bad-lib, discards that one.
        Build build = build("store:2.0", "3", true, dependency("org.apache:commons-io:2.4", commonsIoJar, "compile"));
        addon.performBlackDuckOnBuildArtifacts(build("store:2.0", "4", false,
                dependency("org.apache:commons-io:2.4", commonsIoJar, "compile"),
                dependency("org.example:bad-lib:1.0", badLibJar, "runtime")));
        // Requires both requests to exist before the discarding run.
        assertEquals(2, codeCenter.getRequests("store", "2.0").size());
        addon.performBlackDuckOnBuildArtifacts(build);
        Map<String, RequestSummary> requests = requestsByComponent("store:2.0");
        assertFalse(requests.get("bad-lib").isInUse());
        assertTrue(requests.get("commons-io").isInUse());
        // a build without governance properties is left alone
        Build plain = build("store:2.0", "5", true, dependency("org.example:bad-lib:1.0", badLibJar, "runtime"));
        plain.setGovernance(null);
        // With its governance removed, this build needs bad-lib and still changes nothing: the
        // request stays not in use.
        addon.performBlackDuckOnBuildArtifacts(plain);
        assertFalse(requestsByComponent("store:2.0").get("bad-lib").isInUse());
    }

    @Test
    void testsTheConnectionAndTellsAWrongPasswordOrAServerDown() throws Exception {
        BlackDuckSettingsDescriptor settings = new BlackDuckSettingsDescriptor();
        settings.setServerUri(codeCenter.getUrl());
        settings.setUsername(USER);
        settings.setPassword(PASSWORD);
        // A short timeout keeps the down-server case quick.
        settings.setConnectionTimeoutMillis(2000L);
        // the licence check: the core's default add-on tests nothing
        assertThrows(UnsupportedOperationException.class, () -> licensed().testConnection(settings));
        addon.testConnection(settings);

        settings.setPassword("wrong");
        WebServiceException refused = assertThrows(WebServiceException.class, () -> addon.testConnection(settings));
        // A wrong password surfaces as a WebServiceException whose message contains 401.
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());

        settings.setPassword(PASSWORD);
        // A port from freePort, where nothing in this test listens, so sending fails and the
        // message says so.
        settings.setServerUri("http://127.0.0.1:" + RunningProgram.freePort());
        WebServiceException down = assertThrows(WebServiceException.class, () -> addon.testConnection(settings));
        assertTrue(down.getMessage().startsWith("Could not send Message"), down.getMessage());
    }
}
