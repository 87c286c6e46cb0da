/*
 * Boots one running program for the whole class in a temporary home, takes the REST add-on
 * implementation bean from its context, and seeds artifacts over HTTP before any test runs. Each
 * test sets the current user in AuthenticationHolder, calls the add-on's methods directly, and
 * checks the returned Response, thrown exception or content read back through the program's HTTP
 * client. Tests also deploy further files and builds and rename or delete repositories, so content
 * one test leaves behind stays visible to later tests. After each test the user is cleared, and
 * the program is closed after the last one.
 */
package org.talleto.addon.rest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.apache.wicket.protocol.http.mock.MockHttpSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST add-on's jobs. The core's REST resources reach them through addonByType(RestAddon), which answers the
 * core's default add-on without a licence; so each job is called on the add-on's own bean, in the program the start
 * boots and serves on 127.0.0.1, and its result is read back over HTTP or from the answer.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestAddonJobsTest {

    /**
     * Media type given to createOrReplaceRepository when the local repository is created; the
     * other creation calls pass null and are accepted as well.
     */
    private static final String LOCAL_JSON =
            "application/vnd.org.jfrog.artifactory.repositories.LocalRepositoryConfiguration+json";

    @TempDir
    static File home;

    private RunningProgram program;
    /**
     * Taken from the booted program and used to look up beans (services, add-ons, home folders)
     * that the tests inspect directly.
     */
    private ArtifactoryApplicationContext context;
    /**
     * The add-on's own bean, not the one addonByType answers, so its methods run past the licence
     * check.
     */
    private RestAddonImpl addon;

    /**
     * Order matters: the home setting must be in place before RunningProgram is built, and boot
     * must finish before the context and beans can be fetched and files deployed.
     */
    @BeforeAll
    void start() throws Exception {
        // Starts from the program's normal settings and overrides only the home directory.
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(RestAddonImpl.class);
        // Deploys app 1.0, 1.1 and 1.10 with the text "app " plus the version, so each jar's size
        // and SHA-1 are known: "app 1.10" is 8 bytes and "app 1.0" is 7, as the download test
        // expects.
        for (String version : Arrays.asList("1.0", "1.1", "1.10")) {
            put("libs-local/org/acme/app/" + version + "/app-" + version + ".jar", "app " + version);
        }
        // The pom exists only under 1.1, so listings and archives of the app folder show one
        // non-jar file.
        put("libs-local/org/acme/app/1.1/app-1.1.pom", "<project/>");
        // The only file in libs-local2 at start; its checksum is the one the checksum and
        // dependency-build searches look for.
        put("libs-local2/org/acme/lib/2.0/lib-2.0.jar", "lib 2.0");
    }

    /**
     * Clears the user after every test so a name set by one test cannot decide the permissions
     * seen by the next.
     */
    @AfterEach
    void anonymous() {
        AuthenticationHolder.clear();
    }

    /**
     * Shuts the booted program down once all tests have run.
     */
    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    /**
     * Deploys over HTTP with admin credentials, so it works whatever user AuthenticationHolder
     * holds; a path may carry ";key=value" pairs, which later tests use to attach properties.
     * Anything other than 201 fails the calling test at once.
     */
    private void put(String path, String content) throws Exception {
        assertEquals(201, program.call("PUT", path, content, "admin", "Content-Type: application/octet-stream").status);
    }

    /**
     * Reads the arguments as alternating keys and values: map("rclass", "local", "key", "y-local")
     * gives two entries. An odd count throws ArrayIndexOutOfBoundsException at i + 1, a key that
     * is not a String throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Shows why the other tests call the bean directly: addonByType answers a default add-on, a
     * different instance that refuses deleteRepository, while the bean itself is not the default.
     */
    @Test
    void theLicenceCheckAnswersTheDefaultAddOn() {
        RestAddon restAddon = context.beanForType(AddonsManager.class).addonByType(RestAddon.class);
        assertTrue(restAddon.isDefault());
        assertNotSame(addon, restAddon);
        assertThrows(UnsupportedOperationException.class, () -> restAddon.deleteRepository("libs-local2"));
        assertFalse(addon.isDefault());
    }

    /**
     * Every replication path ends in the default replication add-on, so a well-formed push is
     * refused with 400, while a repository without configuration or an unknown one is answered
     * before that point.
     */
    @Test
    void aReplicationAskedOverRestGoesToTheReplicationAddOn() throws Exception {
        AuthenticationHolder.setUsername("admin");
        org.talleto.api.rest.replication.ReplicationRequest push =
                new org.talleto.api.rest.replication.ReplicationRequest();
        // The push target is libs-local2 as served by this program's own HTTP address.
        push.url = program.url("libs-local2");
        // the push reaches the replication add-on through addonByType, whose default refuses
        Response pushed = addon.replicate(org.talleto.repo.RepoPathFactory.create("libs-local", ""), push);
        assertEquals(400, pushed.getStatus());
        assertEquals("Replication is not available without a licence", pushed.getEntity());
        // The list form of replicate, here with the same request twice, is refused with the same
        // status as the single push.
        assertEquals(400, addon.replicate(org.talleto.repo.RepoPathFactory.create("libs-local", ""),
                Arrays.asList(push, push), null).getStatus());
        // With no request body, libs-local2 has no replication configuration to fall back on, so
        // the answer names the repository.
        Response unconfigured = addon.replicate(org.talleto.repo.RepoPathFactory.create("libs-local2", ""), null);
        assertEquals("No replication is configured for 'libs-local2'.", unconfigured.getEntity());
        // An unknown repository key gives 404 rather than the licence refusal.
        assertEquals(404, addon.replicate(org.talleto.repo.RepoPathFactory.create("no-such", ""), push).getStatus());
    }

    @Test
    void copiesAndMovesAFolderBetweenLocals() throws Exception {
        AuthenticationHolder.setUsername("admin");
        // The target path starts with "/" while the source does not; both forms are accepted. The
        // entity is added to the assertion message so a failure shows the add-on's reason.
        Response copied = addon.copy("libs-local/org/acme/app/1.0", "/libs-local2/org/acme/app/1.0", 0, 0, 0, null);
        assertEquals(200, copied.getStatus(), String.valueOf(copied.getEntity()));
        assertEquals("app 1.0", program.get("libs-local2/org/acme/app/1.0/app-1.0.jar").text);
        // Copy leaves the source in place, unlike the move below.
        assertEquals("app 1.0", program.get("libs-local/org/acme/app/1.0/app-1.0.jar").text);

        // a dry run checks and changes nothing
        assertEquals(200, addon.move("libs-local2/org/acme/app/1.0", "/libs-local2/moved", 1, 0, 0, null).getStatus());
        // The target is still missing after the dry run, which is how the test shows that a 1 in
        // the first numeric argument only checks.
        assertEquals(404, program.get("libs-local2/moved/app-1.0.jar").status);
        // The same move with 0 there really moves: the file appears under the new folder and is
        // gone from the old one.
        assertEquals(200, addon.move("libs-local2/org/acme/app/1.0", "/libs-local2/moved", 0, 0, 0, null).getStatus());
        assertEquals("app 1.0", program.get("libs-local2/moved/app-1.0.jar").text);
        assertEquals(404, program.get("libs-local2/org/acme/app/1.0/app-1.0.jar").status);
    }

    @Test
    void copyRefusesMissingSourcesRemoteTargetsAndUsersWhoMayNotDeploy() throws Exception {
        AuthenticationHolder.setUsername("admin");
        assertEquals(404, addon.copy("libs-local/no/such", "/libs-local2/x", 0, 0, 0, null).getStatus());
        // libs-remote is a remote repository, which cannot take a copy; the status is 404, the
        // same as for a missing source.
        assertEquals(404, addon.copy("libs-local/org/acme/app/1.1", "/libs-remote/x", 0, 0, 0, null).getStatus());
        AuthenticationHolder.setUsername("anonymous");
        // As anonymous the move is refused with 403, and the next assertion shows the source jar
        // was not removed.
        Response refused = addon.move("libs-local/org/acme/app/1.1", "/libs-local2/x", 0, 0, 0, null);
        assertEquals(403, refused.getStatus());
        assertEquals("app 1.1", program.get("libs-local/org/acme/app/1.1/app-1.1.jar").text);
    }

    @Test
    void createsReadsUpdatesAndDeletesALocalRepository() throws Exception {
        AuthenticationHolder.setUsername("admin");
        // The configuration is given as a map of settings; the key comes from the first argument
        // and the class from "rclass".
        Response created = addon.createOrReplaceRepository("team-local", new HashMap<>(map("rclass", "local",
                "packageType", "maven", "description", "the team's", "handleSnapshots", false)),
                MediaType.valueOf(LOCAL_JSON), 0);
        assertEquals(200, created.getStatus(), String.valueOf(created.getEntity()));
        put("team-local/org/team/t/1.0/t-1.0.jar", "t");
        // The new repository takes deployments at once.
        assertEquals("t", program.get("team-local/org/team/t/1.0/t-1.0.jar").text);

        // The V2 read returns the configuration as a pretty-printed JSON string, with " : "
        // between name and value, which is why the contains checks include those spaces.
        Response read = addon.getRepositoryConfigurationV2("team-local", null);
        assertEquals(200, read.getStatus());
        String json = (String) read.getEntity();
        assertTrue(json.contains("\"rclass\" : \"local\"") && json.contains("\"description\" : \"the team's\"")
                && json.contains("\"handleSnapshots\" : false"), json);
        // Debian-only settings are left out of a Maven repository's configuration
        assertFalse(json.contains("debianTrivialLayout"), json);

        // The update carries only the description; the assertions after it show the rest of the
        // configuration and the stored jar are kept.
        Response updated = addon.updateRepository("team-local", new HashMap<>(map("description", "ours")), null);
        assertEquals(200, updated.getStatus(), String.valueOf(updated.getEntity()));
        // Reads the description from the repository service rather than over REST, confirming the
        // update reached the stored descriptor.
        assertEquals("ours", context.getBean(org.talleto.repo.service.InternalRepositoryService.class)
                .localRepoDescriptorByKey("team-local").getDescription());
        assertEquals("t", program.get("team-local/org/team/t/1.0/t-1.0.jar").text);

        Response deleted = addon.deleteRepository("team-local");
        assertEquals(200, deleted.getStatus());
        // Deleting the repository also removes its content.
        assertEquals(404, program.get("team-local/org/team/t/1.0/t-1.0.jar").status);
        // A second delete of the same key answers 404 instead of throwing.
        assertEquals(404, addon.deleteRepository("team-local").getStatus());
    }

    @Test
    void createsARemoteAndAVirtualOverIt() throws Exception {
        AuthenticationHolder.setUsername("admin");
        Response remote = addon.createOrReplaceRepository("ext-remote", new HashMap<>(map("rclass", "remote",
                "packageType", "maven", "url", "http://127.0.0.1:1/maven")), null, 0);
        assertEquals(200, remote.getStatus(), String.valueOf(remote.getEntity()));
        Response virtual = addon.createOrReplaceRepository("team", new HashMap<>(map("rclass", "virtual",
                "packageType", "maven", "repositories", Arrays.asList("libs-local2", "ext-remote"),
                "defaultDeploymentRepo", "libs-local2")), null, 0);
        assertEquals(200, virtual.getStatus(), String.valueOf(virtual.getEntity()));
        // The lib jar is served through the virtual from libs-local2, so the unreachable remote is
        // not needed for this request.
        assertEquals("lib 2.0", program.get("team/org/acme/lib/2.0/lib-2.0.jar").text);
        String json = (String) addon.getRepositoryConfigurationV2("team", null).getEntity();
        // The virtual's configuration keeps its member repositories in the order they were given.
        assertTrue(json.contains("\"repositories\" : [ \"libs-local2\", \"ext-remote\" ]"), json);
        assertTrue(((String) addon.getRepositoryConfigurationV2("ext-remote", null).getEntity())
                .contains("\"url\" : \"http://127.0.0.1:1/maven\""));
        // a smart remote whose server does not answer what it is stays a plain remote
        Map<String, Object> smart = map("contentSynchronisation", map("enabled", true), "offline", true);
        assertEquals(200, addon.updateRepository("ext-remote", smart, null).getStatus());
        org.talleto.descriptor.repo.RemoteRepoDescriptor updated = context.getBean(
                org.talleto.repo.service.InternalRepositoryService.class).remoteRepoDescriptorByKey("ext-remote");
        // The offline flag and the original URL survive the update, while content synchronisation
        // is switched off because the server at that URL cannot be asked what it is.
        assertTrue(updated.isOffline());
        assertEquals("http://127.0.0.1:1/maven", updated.getUrl());
        assertFalse(updated.getContentSynchronisation().isEnabled());
        // Both are deleted so later tests see only the seeded repositories; the virtual, which
        // lists ext-remote, goes first.
        assertEquals(200, addon.deleteRepository("team").getStatus());
        assertEquals(200, addon.deleteRepository("ext-remote").getStatus());
    }

    @Test
    void repositoryConfigurationRules() throws Exception {
        // only admins create repositories; others read the public part of a configuration
        AuthenticationHolder.setUsername("deployer");
        // For a non-admin the refusal is thrown as a WebApplicationException, not returned as a
        // status.
        assertThrows(javax.ws.rs.WebApplicationException.class, () -> addon.createOrReplaceRepository("x-local",
                map("rclass", "local"), null, 0));
        Object publicView = addon.getRepositoryConfiguration("libs-local", null).getEntity();
        // A non-admin reading through the V1 call gets a public configuration object, not the full
        // one.
        assertEquals(org.talleto.repo.PublicLocalRepoConfig.class, publicView.getClass());

        AuthenticationHolder.setUsername("admin");
        // Without "rclass" the repository class is unknown, so creation is refused with 400.
        assertEquals(400, addon.createOrReplaceRepository("x-local", map("packageType", "maven"), null, 0)
                .getStatus());
        // A "key" in the body that differs from the key in the path is a conflict, 409.
        assertEquals(409, addon.createOrReplaceRepository("x-local", map("rclass", "local", "key", "y-local"), null, 0)
                .getStatus());
        // A key ending in "-cache" is refused with 400.
        assertEquals(400, addon.createOrReplaceRepository("x-cache", map("rclass", "local"), null, 0).getStatus());
        // Creating under a key that already exists is refused with 400, not treated as a replace.
        assertEquals(400, addon.createOrReplaceRepository("libs-local2", map("rclass", "local"), null, 0)
                .getStatus());
        // This Docker repository key, with its upper-case letter, is refused with 400.
        assertEquals(400, addon.createOrReplaceRepository("docker-Local", map("rclass", "local",
                "packageType", "docker"), null, 0).getStatus());
        // Changing the package type of an existing repository is refused with 400, while changing
        // its class is refused with 409.
        assertEquals(400, addon.updateRepository("libs-local2", map("packageType", "npm"), null).getStatus());
        assertEquals(409, addon.updateRepository("libs-local2", map("rclass", "virtual"), null).getStatus());
        // Updating an unknown key gives 404.
        assertEquals(404, addon.updateRepository("no-such", map("description", "x"), null).getStatus());
        // For an unknown key the V1 read answers 400 while the V2 read answers 404.
        assertEquals(400, addon.getRepositoryConfiguration("no-such", null).getStatus());
        assertEquals(404, addon.getRepositoryConfigurationV2("no-such", null).getStatus());
    }

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes, two digits per byte (40 characters), the
     * same form the program reports for a file deployed with that text.
     */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Each call builds a fresh Wicket mock application, servlet context and session, so requests
     * and responses in different tests share no state.
     */
    private static MockHttpServletRequest request() {
        MockApplication app = new MockApplication();
        MockServletContext servletContext = new MockServletContext(app, null);
        return new MockHttpServletRequest(app, new MockHttpSession(servletContext), servletContext);
    }

    @Test
    void streamsTheFileListOfAFolder() throws Exception {
        AuthenticationHolder.setUsername("admin");
        MockHttpServletResponse response = new MockHttpServletResponse(request());
        // The URIs in the listing are relative to the listed folder: the pom under org/acme is
        // listed as "/app/1.1/app-1.1.pom".
        addon.writeStreamingFileList(response, "http://127.0.0.1/api/storage/libs-local/org/acme", "libs-local/org/acme",
                1, 0, 0, 0, 0, 0);
        String list = new String(response.getBinaryContent(), StandardCharsets.UTF_8);
        assertTrue(list.contains("\"uri\":\"/app/1.1/app-1.1.pom\"") && list.contains("\"/app/1.10/app-1.10.jar\"")
                && list.contains("\"sha1\":\"" + sha1("app 1.1") + "\""), list);
        // With these arguments the listing holds files only, no folder entries.
        assertFalse(list.contains("\"folder\":true"), list);
        // depth 1 without folders: nothing (only folders are one level down)
        MockHttpServletResponse shallow = new MockHttpServletResponse(request());
        // This listing has the "/app" folder and not the pom, so it stops one level below
        // org/acme.
        addon.writeStreamingFileList(shallow, "u", "libs-local/org/acme", 0, 0, 1, 0, 0, 0);
        String folders = new String(shallow.getBinaryContent(), StandardCharsets.UTF_8);
        assertTrue(folders.contains("\"uri\":\"/app\"") && !folders.contains("app-1.1.pom"), folders);
        // An empty path is refused with IllegalArgumentException; an unknown repository throws
        // DoesNotExistException instead of returning a status.
        assertThrows(IllegalArgumentException.class, () -> addon.writeStreamingFileList(shallow, "u", "", 1, 0, 0, 0, 0,
                0));
        assertThrows(org.talleto.util.DoesNotExistException.class, () -> addon.writeStreamingFileList(shallow, "u",
                "no-such/x", 1, 0, 0, 0, 0, 0));
    }

    @Test
    void downloadsWithAProgressReport() throws Exception {
        AuthenticationHolder.setUsername("admin");
        MockHttpServletResponse response = new MockHttpServletResponse(request());
        // The third argument is the number of bytes per progress dot in progress mode.
        Response answer = addon.download("libs-local/org/acme/app/1.10/app-1.10.jar",
                org.talleto.rest.resource.artifact.legacy.DownloadResource.Content.progress, 4, response);
        assertEquals(200, answer.getStatus());
        // "app 1.10" is 8 bytes: a dot per 4
        assertEquals("..\n\nCompleted: 8/8 bytes.\n", response.getDocument());
        // In "none" mode only the closing line is written: "app 1.0" is 7 bytes.
        MockHttpServletResponse none = new MockHttpServletResponse(request());
        addon.download("libs-local/org/acme/app/1.0/app-1.0.jar",
                org.talleto.rest.resource.artifact.legacy.DownloadResource.Content.none, 0, none);
        assertEquals("Completed: 7 bytes.\n", none.getDocument());
        MockHttpServletResponse missing = new MockHttpServletResponse(request());
        // A missing file is answered with 404 rather than thrown.
        assertEquals(404, addon.download("libs-local/no/such.jar",
                org.talleto.rest.resource.artifact.legacy.DownloadResource.Content.none, 0, missing).getStatus());
    }

    @Test
    void searchesByPatternAndByChecksum() throws Exception {
        AuthenticationHolder.setUsername("admin");
        // The expected set holds "repo:path" strings, and Set equality ignores order; "*.jar"
        // leaves out the 1.1 pom, and the repository prefix keeps libs-local2 out.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("libs-local:org/acme/app/1.0/app-1.0.jar",
                "libs-local:org/acme/app/1.1/app-1.1.jar", "libs-local:org/acme/app/1.10/app-1.10.jar")),
                addon.searchArtifactsByPattern("libs-local:org/acme/**/*.jar"));
        // Searching by SHA-1 across all repositories finds only the lib jar, whose text was
        // deployed once.
        java.util.Set<org.talleto.repo.RepoPath> found = addon.searchArtifactsByChecksum(null, sha1("lib 2.0"), null,
                null);
        assertEquals("[libs-local2:org/acme/lib/2.0/lib-2.0.jar]", found.toString());
        // The same checksum limited to libs-local finds nothing.
        assertTrue(addon.searchArtifactsByChecksum(null, sha1("lib 2.0"), null,
                new org.jalrenor.common.StringList("libs-local")).isEmpty());
        // A first argument given together with a SHA-1, a blank checksum and a wildcard checksum
        // are each refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> addon.searchArtifactsByChecksum("a", sha1("x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> addon.searchArtifactsByChecksum(null, " ", null, null));
        assertThrows(IllegalArgumentException.class, () -> addon.searchArtifactsByChecksum(null, "**", null, null));
        // files whose client checksum is wrong: none were deployed so
        Response bad = addon.searchBadChecksumArtifacts("SHA1", null, request());
        assertEquals(200, bad.getStatus());
        assertTrue(((org.talleto.api.rest.search.result.BadChecksumRestSearchResult) bad.getEntity()).results.isEmpty());
        // An unknown checksum type such as crc32 is answered with 400, not thrown.
        assertEquals(400, addon.searchBadChecksumArtifacts("crc32", null, request()).getStatus());
    }

    @Test
    void findsTheLatestVersionByPropertiesAndTheVersionsOfAnArtifact() throws Exception {
        // The ";version=...;os=..." parts of the path become properties of the deployed file; 2.0
        // is the newest version but is tagged mac.
        put("libs-local/tools/t-1.0.bin;version=1.0;os=linux", "t 1.0");
        put("libs-local/tools/t-1.2.bin;version=1.2;os=linux", "t 1.2");
        put("libs-local/tools/t-2.0.bin;version=2.0;os=mac", "t 2.0");
        AuthenticationHolder.setUsername("admin");
        Map<String, String[]> linux = new HashMap<>();
        linux.put("os", new String[]{"linux"});
        linux.put("listFiles", new String[]{"1"});
        // Each map entry filters by a property; "listFiles" set to 1 also asks for the matching
        // files to be listed.
        Response latest = addon.getLatestVersionByProperties("libs-local", "tools", linux, request());
        assertEquals(200, latest.getStatus());
        org.talleto.api.rest.versions.VersionsSearchResult result =
                (org.talleto.api.rest.versions.VersionsSearchResult) latest.getEntity();
        // Among the linux files 1.2 is the newest, so 1.0 and the mac 2.0 are passed over and one
        // file is listed.
        assertEquals("1.2", result.version);
        assertEquals(1, result.artifacts.size());
        assertEquals("tools/t-1.2.bin", result.artifacts.get(0).path);
        Map<String, String[]> windows = new HashMap<>();
        windows.put("os", new String[]{"windows"});
        // No file is tagged windows, so the answer is 404.
        assertEquals(404, addon.getLatestVersionByProperties("libs-local", "tools", windows, request()).getStatus());

        // by the Maven layout: no maven-metadata.xml, so the versions stored; newest first in Maven order
        List<org.talleto.api.rest.search.result.VersionEntry> versions =
                addon.getArtifactVersions("org.acme", "app", null, new org.jalrenor.common.StringList("libs-local"),
                        false, false).getResults();
        // Versions come from the app's folders: 1.10, 1.1 and 1.0, newest first; the pom under 1.1
        // adds no entry.
        assertEquals("[1.10, 1.1, 1.0]", versions.toString());
        // A wildcard in the group is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> addon.getArtifactVersions("org.*", "app", null, null,
                false, false));
    }

    @Test
    void versionsOfAPlainVersionTakeTheLatestBuildOfItsSnapshot() throws Exception {
        // "1.0" is looked up in the 1.0-SNAPSHOT folder, whose metadata names the latest unique snapshot
        put("libs-local/org/acme/snap/1.0-SNAPSHOT/maven-metadata.xml", "<metadata><groupId>org.acme</groupId>"
                + "<artifactId>snap</artifactId><version>1.0-SNAPSHOT</version><versioning><snapshot>"
                + "<timestamp>20250101.120000</timestamp><buildNumber>3</buildNumber></snapshot></versioning></metadata>");
        AuthenticationHolder.setUsername("admin");
        String versions = addon.getArtifactVersions("org.acme", "snap", "1.0", new org.jalrenor.common.StringList(
                "libs-local"), false, false).getResults().toString();
        // The trailing space makes the check match a version ending at build 3 rather than a
        // longer build number starting with 3.
        assertTrue(versions.contains("1.0-20250101.120000-3 "), versions);
    }

    @Test
    void findsTheLastModifiedFileUnderAPath() throws Exception {
        put("libs-local/recent/a.txt", "a");
        // The pause gives b.txt a later modification time than a.txt, so the search has a clear
        // newest file.
        Thread.sleep(50);
        put("libs-local/recent/sub/b.txt", "b");
        AuthenticationHolder.setUsername("admin");
        // For a folder the search covers nested files too, so b.txt in sub wins; for a file path
        // the file itself is answered.
        assertEquals("recent/sub/b.txt", addon.getLastModified("libs-local/recent").getRelPath());
        assertEquals("recent/a.txt", addon.getLastModified("libs-local/recent/a.txt").getRelPath());
        // A missing path throws NotFoundException.
        assertThrows(org.talleto.rest.exception.NotFoundException.class, () -> addon.getLastModified(
                "libs-local/no/such"));
    }

    /**
     * Fetched on each call from the shared context.
     */
    private org.talleto.api.build.BuildService builds() {
        return context.getBean(org.talleto.api.build.BuildService.class);
    }

    /**
     * A run of the build with one module: the artifact of that content (deployed with the run's properties) and a
     * dependency of that checksum.
     */
    private void addBuild(String name, String number, String artifactPath, String artifactContent,
            String dependencySha1) throws Exception {
        // The artifact is deployed with build.name and build.number properties, linking the file
        // to this run; promotion depends on that link.
        put("libs-local/" + artifactPath + ";build.name=" + name + ";build.number=" + number, artifactContent);
        // The module's artifact checksum is the SHA-1 of the deployed content, so the build record
        // and the stored file match. The day of the start time is the run number itself, so only
        // one-digit numbers give a well-formed time.
        String json = "{\"name\":\"" + name + "\",\"number\":\"" + number + "\","
                + "\"started\":\"2025-01-0" + number + "T10:00:00.000+0000\",\"modules\":[{\"id\":\"org.acme:m:1\","
                + "\"artifacts\":[{\"type\":\"jar\",\"sha1\":\"" + sha1(artifactContent) + "\",\"name\":\"m.jar\"}],"
                + "\"dependencies\":[{\"id\":\"org.acme:lib:2.0\",\"sha1\":\"" + dependencySha1 + "\"}]}]}";
        // Unknown JSON properties are ignored while the text is read into a Build.
        builds().addBuild(new com.fasterxml.jackson.databind.ObjectMapper()
                .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, org.jalrenor.build.api.Build.class));
    }

    @Test
    void findsPromotesRenamesAndDeletesBuilds() throws Exception {
        addBuild("shop", "1", "builds/shop/m-1.jar", "m 1", sha1("lib 2.0"));
        addBuild("shop", "2", "builds/shop/m-2.jar", "m 2", sha1("lib 2.0"));
        AuthenticationHolder.setUsername("admin");
        MockHttpServletRequest request = request();
        // Finds every build whose dependencies include this checksum.
        Response users = addon.searchDependencyBuilds(request, sha1("lib 2.0"), null);
        String builds = ((org.talleto.api.rest.search.result.DependencyBuilds) users.getEntity()).results.stream()
                .map(build -> build.uri).collect(java.util.stream.Collectors.joining(" "));
        assertTrue(builds.endsWith("/api/build/shop/1 " + builds.substring(0, builds.indexOf("/api/")) + "/api/build/shop/2"),
                builds);
        // A string that is not a SHA-1 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> addon.searchDependencyBuilds(request, "abc", null));

        org.jalrenor.build.api.release.Promotion promotion = new org.jalrenor.build.api.release.Promotion();
        promotion.setTargetRepo("libs-local2");
        promotion.setCopy(true);
        promotion.setArtifacts(true);
        // Copies run 2's artifacts into libs-local2; an empty message list means the promotion
        // went through without warnings.
        org.talleto.api.rest.artifact.PromotionResult promoted = addon.promoteBuild("shop", "2", promotion);
        assertTrue(promoted.messages.isEmpty(), String.valueOf(promoted.messages));
        assertEquals("m 2", program.get("libs-local2/builds/shop/m-2.jar").text);
        // An unknown run number throws NotFoundException.
        assertThrows(org.talleto.rest.exception.NotFoundException.class, () -> addon.promoteBuild("shop", "9",
                promotion));

        // renaming checks every run, then goes on through the licence check: the default add-on refuses
        AuthenticationHolder.setUsername("anonymous");
        // The checks run in order: anonymous is forbidden, and renaming a build to its own name is
        // a bad request, before the licence check is reached.
        assertThrows(org.talleto.rest.exception.ForbiddenException.class, () -> addon.renameBuilds("shop", "store"));
        AuthenticationHolder.setUsername("admin");
        assertThrows(org.talleto.rest.exception.BadRequestException.class, () -> addon.renameBuilds("shop", "shop"));
        assertThrows(UnsupportedOperationException.class, () -> addon.renameBuilds("shop", "store"));
        // By the time the call returns both runs are under the new name, as the next assertions
        // require.
        addon.renameBuildsAsync("shop", "store");
        assertEquals(2, builds().searchBuildsByName("store").size());
        assertTrue(builds().searchBuildsByName("shop").isEmpty());

        MockHttpServletResponse deleted = new MockHttpServletResponse(request);
        // Asks to delete runs 1 and 7; run 7 does not exist, which gives a warning line but still
        // a 200 status.
        addon.deleteBuilds(deleted, "store", new java.util.ArrayList<>(Arrays.asList("1", "7")), 0, 0);
        assertEquals(200, deleted.getStatus());
        assertEquals("The following builds have been deleted successfully: 'store#1'.\n"
                + "Warning - the following builds could not be removed: '7'.\n", deleted.getDocument());
        // Only run 2 is left under the new name.
        assertEquals("[2]", builds().searchBuildsByName("store").stream().map(org.talleto.build.BuildRun::getNumber)
                .collect(java.util.stream.Collectors.toList()).toString());
        MockHttpServletResponse all = new MockHttpServletResponse(request);
        // With the last argument set to 1 every run of the build is deleted.
        addon.deleteBuilds(all, "store", null, 0, 1);
        assertEquals("All 'store' builds have been deleted successfully.\n", all.getDocument());
        // Once no run is left, asking again throws DoesNotExistException.
        assertThrows(org.talleto.util.DoesNotExistException.class, () -> addon.deleteBuilds(all, "store", null, 0, 1));
        // Without run numbers and without the delete-all flag the request is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> addon.deleteBuilds(all, "store", null, 0, 0));
    }

    @Test
    void pluginsAndLicencesGoToTheirAddOnsAfterTheChecks() throws Exception {
        AuthenticationHolder.setUsername("deployer");
        // The permission check comes before the plugin is read, so a non-admin gets a thrown
        // WebApplicationException.
        assertThrows(javax.ws.rs.WebApplicationException.class, () -> addon.deployPlugin(new java.io.StringReader(""),
                "p.groovy"));
        // A blank second argument is refused with BadRequestException, here while the user is
        // still a non-admin.
        assertThrows(org.talleto.rest.exception.BadRequestException.class, () -> addon.getStagingStrategy("s", " ",
                new HashMap<>()));
        AuthenticationHolder.setUsername("admin");
        // the plugins add-on the program has (the core's default) knows no plugin
        assertEquals(404, addon.runPluginExecution("cleanup", "POST", new HashMap<>(), null, false).getStatus());
        // An empty plugin script is answered with 400.
        assertEquals(400, addon.deployPlugin(new java.io.StringReader(""), "p.groovy").getStatus());
        // the licences add-on the program has (the core's default) records no licence
        org.talleto.addon.license.LicenseStatus all =
                new org.talleto.addon.license.LicenseStatus(true, true, true, true, true, false);
        // The licence status is built with six flags; the search over libs-local returns an empty
        // result list.
        assertTrue(addon.findLicensesInRepos(all, new java.util.HashSet<>(Arrays.asList("libs-local")),
                "http://127.0.0.1").results.isEmpty());
    }

    @Test
    void listsWhoHoldsPermissionsOnAnItem() throws Exception {
        AuthenticationHolder.setUsername("admin");
        org.talleto.api.rest.artifact.ItemPermissions permissions =
                addon.getItemPermissions(request(), "libs-local/org/acme/app/1.1/app-1.1.jar");
        Map<String, java.util.Set<String>> users = permissions.getPrincipals().getUsers();
        // Admin holds one more letter than deployer on this jar.
        assertEquals("[r, n, w, d, m]", users.get("admin").toString());
        assertEquals("[r, n, w, d]", users.get("deployer").toString());
        // The URI points at the item's storage path.
        assertTrue(permissions.getUri().endsWith("/api/storage/libs-local/org/acme/app/1.1/app-1.1.jar"));
        // A missing path and a repository key that does not exist both throw
        // ItemNotFoundRuntimeException.
        assertThrows(org.talleto.api.repo.exception.ItemNotFoundRuntimeException.class,
                () -> addon.getItemPermissions(request(), "libs-local/no/such"));
        assertThrows(org.talleto.api.repo.exception.ItemNotFoundRuntimeException.class,
                () -> addon.getItemPermissions(request(), "libs/org/acme/app/1.1/app-1.1.jar"));
        AuthenticationHolder.setUsername("deployer");
        // A non-admin asking for the list is refused with a WebApplicationException.
        assertThrows(javax.ws.rs.WebApplicationException.class,
                () -> addon.getItemPermissions(request(), "libs-local/org/acme/app/1.1/app-1.1.jar"));
    }

    @Test
    void managesPermissionTargets() throws Exception {
        AuthenticationHolder.setUsername("admin");
        org.talleto.security.permissions.PermissionTargetActionsModel actions =
                new org.talleto.security.permissions.PermissionTargetActionsModel();
        Map<String, java.util.Set<String>> users = new HashMap<>();
        // A TreeSet keeps the actions sorted; the read-back is copied into a TreeSet too, so the
        // comparison does not depend on the order the program returns them in.
        users.put("deployer", new java.util.TreeSet<>(Arrays.asList("read", "write")));
        actions.setUsers(users);
        org.talleto.security.permissions.PermissionTargetSectionModel repo =
                new org.talleto.security.permissions.PermissionTargetSectionModel();
        repo.setRepositories(Arrays.asList("libs-local2"));
        repo.setActions(actions);
        org.talleto.security.permissions.PermissionTargetModel model =
                new org.talleto.security.permissions.PermissionTargetModel();
        model.setName("team-perm");
        model.setRepo(repo);
        // Creation answers 201 and the existence check 200.
        assertEquals(201, addon.createPermissionTargetV2("team-perm", model).getStatus());
        assertEquals(200, addon.isPermissionTargetExistsV2("team-perm").getStatus());
        org.talleto.security.permissions.PermissionTargetModel read =
                (org.talleto.security.permissions.PermissionTargetModel) addon.getPermissionTargetV2("team-perm")
                        .getEntity();
        assertEquals("[libs-local2]", read.getRepo().getRepositories().toString());
        assertEquals("[read, write]", new java.util.TreeSet<>(read.getRepo().getActions().getUsers().get("deployer"))
                .toString());
        // While the target exists, deployer's V2 permission list has one entry.
        List<?> held = (List<?>) addon.getUserPermissionsSecurityV2("deployer").getEntity();
        assertEquals(1, held.size());
        // After the delete both the existence check and the read answer 404.
        assertEquals(200, addon.deletePermissionTargetV2("team-perm").getStatus());
        assertEquals(404, addon.isPermissionTargetExistsV2("team-perm").getStatus());
        assertEquals(404, addon.getPermissionTargetV2("team-perm").getStatus());
    }

    @Test
    void requestsYumMetadataCalculations() {
        AuthenticationHolder.setUsername("admin");
        // True in the third argument asks for an asynchronous calculation, accepted with 202.
        assertEquals(202, addon.calculateYumMetadata("rpm-local", null, true, null).getStatus());
        // rpm-local calculates on every change: an immediate calculation is refused
        assertEquals(409, addon.calculateYumMetadata("rpm-local", null, false, null).getStatus());
        // On the virtual rpm the calculation runs for the el7 path, and the answer text names the
        // repodata folder under it.
        Response virtual = addon.calculateYumMetadata("rpm", "el7", false, null);
        assertEquals(200, virtual.getStatus());
        assertEquals("yum metadata calculation on path el7/repodata in virtual repo rpm completed.",
                virtual.getEntity());
        // An unknown repository and a remote repository both give 404.
        assertEquals(404, addon.calculateYumMetadata("no-such", null, true, null).getStatus());
        assertEquals(404, addon.calculateYumMetadata("libs-remote", null, true, null).getStatus());
    }

    @Test
    void runsTheMavenIndexerOnRepositoriesThatExist() {
        AuthenticationHolder.setUsername("admin");
        // Both seeded locals exist, so the indexer runs and answers 200.
        assertEquals(200, addon.runMavenIndexer(Arrays.asList("libs-local", "libs-local2"), 1).getStatus());
        Response missing = addon.runMavenIndexer(Arrays.asList("libs-local", "nope"), 0);
        assertEquals(404, missing.getStatus());
        // When any listed key is missing the answer is 404, naming just the missing keys.
        assertEquals("Could not find repositories: [nope].", missing.getEntity());
        // A null list is refused with 400.
        assertEquals(400, addon.runMavenIndexer(null, 0).getStatus());
    }

    /**
     * Builds an in-memory ZIP from alternating entry paths and texts, each entry with a fixed
     * time.
     */
    private static byte[] zip(String... pathsAndTexts) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The try block closes the ZipOutputStream, which writes the archive's closing directory;
        // toByteArray runs after it, or the bytes would not form a complete archive.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(pathsAndTexts[i]);
                entry.setTime(1700000000000L);
                zip.putNextEntry(entry);
                zip.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A request to deploy the body at the path, with the headers ("Name: value").
     */
    private static org.talleto.request.ArtifactoryRequest deployRequest(String repoKey, String path, byte[] body,
            String... headers) {
        // Anonymous request that gives the deploy code its path, headers, body and properties,
        // with no servlet behind it.
        return new org.talleto.request.ArtifactoryRequest() {
            @Override
            public org.talleto.repo.RepoPath getRepoPath() {
                return org.talleto.repo.RepoPathFactory.create(repoKey, path);
            }

            @Override
            public String getHeader(String name) {
                // A header matches when it starts with the name and a colon: with
                // "X-Explode-Archive-Atomic: true", asking for "X-Explode-Archive-Atomic" returns
                // "true". The match is case-sensitive, and null is returned when no header
                // matches.
                for (String header : headers) {
                    if (header.startsWith(name + ":")) {
                        return header.substring(name.length() + 1).trim();
                    }
                }
                return null;
            }

            @Override
            public String getParameter(String name) {
                // No request parameters are offered.
                return null;
            }

            @Override
            public java.io.InputStream getInputStream() {
                // A new stream over the same bytes on each call, so every reader starts at the
                // first byte.
                return new java.io.ByteArrayInputStream(body);
            }

            @Override
            public org.talleto.md.Properties getProperties() {
                // A new Properties on each call, holding bundle=b1; the explode test finds this
                // property on each deployed entry.
                org.talleto.md.Properties properties = new org.talleto.md.Properties();
                properties.put("bundle", "b1");
                return properties;
            }
        };
    }

    @Test
    void downloadsAFolderAsAnArchive() throws Exception {
        AuthenticationHolder.setUsername("admin");
        java.io.ByteArrayOutputStream archive = new java.io.ByteArrayOutputStream();
        // The try block closes the result once its content has been written into the buffer.
        try (org.talleto.api.download.FolderDownloadResult result = addon.downloadFolderOrRepo(
                org.talleto.repo.RepoPathFactory.create("libs-local", "org/acme/app"),
                org.jalrenor.common.archive.ArchiveType.ZIP, false)) {
            result.accept(archive);
        }
        java.util.Set<String> entries = new java.util.TreeSet<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(archive.toByteArray()))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Folder entries are skipped and the names go into a sorted set, so the comparison
                // ignores both.
                if (!entry.isDirectory()) {
                    entries.add(entry.getName());
                }
            }
        }
        // Entry names are relative to the downloaded folder; the copy test's 1.0 jar is still
        // present because a copy leaves the source.
        assertEquals("[1.0/app-1.0.jar, 1.1/app-1.1.jar, 1.1/app-1.1.pom, 1.10/app-1.10.jar]", entries.toString());
        // A missing folder throws FolderDownloadException rather than returning an empty archive.
        assertThrows(org.talleto.download.FolderDownloadException.class, () -> addon.downloadFolderOrRepo(
                org.talleto.repo.RepoPathFactory.create("libs-local", "no/such"),
                org.jalrenor.common.archive.ArchiveType.ZIP, false));
    }

    @Test
    void deploysAndExplodesAnArchive() throws Exception {
        AuthenticationHolder.setUsername("admin");
        org.talleto.repo.service.InternalRepositoryService repositories =
                context.getBean(org.talleto.repo.service.InternalRepositoryService.class);
        org.talleto.request.InternalArtifactoryResponse response = new org.talleto.request.InternalArtifactoryResponse();
        // The entries land under bundles/b1, the folder of the archive's path, with their own
        // subfolders kept.
        addon.deployArchiveBundle(deployRequest("libs-local2", "bundles/b1/all.zip", zip("x/one.txt", "one",
                "x/y/two.txt", "two")), response, repositories.localRepositoryByKey("libs-local2"));
        assertEquals(200, response.getStatus());
        assertEquals("one", program.get("libs-local2/bundles/b1/x/one.txt").text);
        assertEquals("two", program.get("libs-local2/bundles/b1/x/y/two.txt").text);
        // Each exploded file gets the request's bundle property.
        assertEquals("[b1]", repositories.getProperties(org.talleto.repo.RepoPathFactory.create("libs-local2",
                "bundles/b1/x/one.txt")).get("bundle").toString());
        // the archive is not kept
        assertEquals(0, context.getArtifactoryHome().getTempUploadDir().list().length);

        // atomic: an entry out of the folder fails the bundle, and nothing of it stays
        org.talleto.request.InternalArtifactoryResponse atomic = new org.talleto.request.InternalArtifactoryResponse();
        // The atomic header plus an entry that climbs out with "../" makes the whole bundle fail
        // with 400.
        addon.deployArchiveBundle(deployRequest("libs-local2", "bundles/b2/all.zip", zip("ok.txt", "ok",
                "../escape.txt", "no"), "X-Explode-Archive-Atomic: true"), atomic,
                repositories.localRepositoryByKey("libs-local2"));
        assertEquals(400, atomic.getStatus());
        // Even the valid ok.txt entry is not deployed, because the bundle was atomic.
        assertEquals(404, program.get("libs-local2/bundles/b2/ok.txt").status);

        // a file name that leaves the upload folder, and none
        for (String path : Arrays.asList("bundles/..", "")) {
            org.talleto.request.InternalArtifactoryResponse refused = new org.talleto.request.InternalArtifactoryResponse();
            addon.deployArchiveBundle(deployRequest("libs-local2", path, zip("a.txt", "a")), refused,
                    repositories.localRepositoryByKey("libs-local2"));
            assertEquals(400, refused.getStatus(), path);
        }
    }

    @Test
    void resolvesDynamicVersions() throws Exception {
        put("libs-local/org/acme/snap/1.0-SNAPSHOT/snap-1.0-20250101.120000-1.jar", "s1");
        put("libs-local/org/acme/snap/1.0-SNAPSHOT/snap-1.0-20250102.120000-2.jar", "s2");
        AuthenticationHolder.setUsername("admin");
        org.talleto.repo.service.InternalRepositoryService repositories =
                context.getBean(org.talleto.repo.service.InternalRepositoryService.class);
        org.talleto.repo.Repo local = repositories.localRepositoryByKey("libs-local");
        // [RELEASE] resolves to 1.10, the highest of the seeded app versions.
        assertEquals("org/acme/app/1.10/app-1.10.jar", addon.getDynamicVersionContext(local,
                context("libs-local", "org/acme/app/[RELEASE]/app-[RELEASE].jar"), false).getResourcePath());
        // The non-unique SNAPSHOT file name resolves to the build 2 file.
        assertEquals("org/acme/snap/1.0-SNAPSHOT/snap-1.0-20250102.120000-2.jar", addon.getDynamicVersionContext(local,
                context("libs-local", "org/acme/snap/1.0-SNAPSHOT/snap-1.0-SNAPSHOT.jar"), false).getResourcePath());
        // a fixed version stays as asked
        assertEquals("org/acme/app/1.0/app-1.0.jar", addon.getDynamicVersionContext(local,
                context("libs-local", "org/acme/app/1.0/app-1.0.jar"), false).getResourcePath());
    }

    /**
     * Wraps a repository path in an internal request and request context for
     * getDynamicVersionContext. Calls written as context(...) reach this method, while a plain
     * context is the application context field.
     */
    private static org.talleto.request.InternalRequestContext context(String repoKey, String path) {
        return new org.talleto.request.InternalRequestContext(new org.talleto.api.request.InternalArtifactoryRequest(
                org.talleto.repo.RepoPathFactory.create(repoKey, path)));
    }
}
