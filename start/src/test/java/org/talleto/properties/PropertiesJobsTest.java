/*
 * Boots one program in a temporary home for the whole class and uploads four text files into
 * props-local and props-local2. The tests then drive the properties add-on by calling its
 * implementation bean directly, and read the results back over the REST storage API as admin. The
 * program and add-on fields are shared by every test, and the tests change properties on the same
 * uploaded files. Before each test the thread is bound to the program's context and home and runs
 * as deployer, and after each test those bindings are cleared. One test starts a second program to
 * act as the upstream of props-remote.
 */
package org.talleto.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.common.StringList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.addon.properties.PropertiesAddonImpl;
import org.talleto.addon.properties.smartrepo.SmartRepoAddonImpl;
import org.talleto.addon.smartrepo.SmartRepoAddon;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.descriptor.property.Property;
import org.talleto.fs.RepoResource;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResolvedResource;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.util.KeyValueList;

/**
 * The properties add-on's jobs through the program as the start builds it: over HTTP the licence check answers with
 * the core's default add-on, so each job is then run on the add-on bean taken from the context by its own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PropertiesJobsTest {

    /**
     * Static, so the single directory exists before the per-class start method runs and is shared
     * by all tests.
     */
    @TempDir
    static File home;

    private RunningProgram program;
    private PropertiesAddonImpl addon;

    @BeforeAll
    void start() throws Exception {
        // Starts from the default settings and overrides only the home, so all of the program's
        // data goes into the temporary directory.
        java.util.Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        // The implementation bean is fetched by class, which skips the licence check that hands
        // out the core's default add-on.
        addon = program.boot().getContext().getBean(PropertiesAddonImpl.class);
        for (String path : Arrays.asList("props-local/a/one.txt", "props-local/a/two.txt", "props-local2/b/c/three.txt",
                "props-local2/b/four.txt")) {
            // Each file's body is "content of " plus its path, and sha256OfATree recomputes its
            // expected hashes from exactly that text.
            assertEquals(201, program.call("PUT", path, "content of " + path, "admin", "Content-Type: text/plain").status);
        }
    }

    /**
     * The test's thread works in the program as deployer (a second program started later would be every thread's
     * default).
     */
    @BeforeEach
    void asDeployer() {
        // Add-on calls made directly on this thread read the context and home from thread
        // bindings, so both are bound before any test body runs.
        ArtifactoryContextThreadBinder.bind(program.boot().getContext());
        org.talleto.common.ArtifactoryHome.bindThread(program.boot().getContext().getArtifactoryHome());
        AuthenticationHolder.setUsername("deployer");
    }

    @AfterEach
    void unbind() {
        // Clearing all three bindings stops the previous test's user or context from leaking into
        // the next test on the same thread.
        ArtifactoryContextThreadBinder.unbind();
        org.talleto.common.ArtifactoryHome.unbind();
        AuthenticationHolder.clear();
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    /**
     * Joins the status and body into one string, so a single assertion can check both, for example
     * "200 {\"properties\":...".
     */
    private String props(String path) throws Exception {
        RunningProgram.Answer answer = program.call("GET", "api/storage/" + path + "?properties", null, "admin");
        return answer.status + " " + answer.text;
    }

    @Test
    void setDeleteAndPatchPropertiesOfSeveralItems() throws Exception {
        // Over HTTP the request reaches the core's default add-on, which refuses a recursive set
        // with 400; the next assertion confirms that the default is what answered.
        RunningProgram.Answer refused = program.call("PUT", "api/storage/props-local/a?properties=color=red&recursive=1",
                null, "deployer");
        assertEquals(400, refused.status, refused.text);
        assertTrue(program.boot().getContext().getBean(AddonsManager.class).addonByType(PropertiesAddon.class)
                .isDefault());
        // An item with no properties answers 404 from the storage API, which is the state before
        // this test sets any.
        assertEquals(404, program.call("GET", "api/storage/props-local/a/one.txt?properties", null, "admin").status);

        // Recursive "1" on the folder writes to both files under it; "color=red|size=1,2" parses
        // into color=[red] and size=[1, 2].
        assertEquals(204, addon.savePathProperties("props-local/a", "1", new KeyValueList("color=red|size=1,2"), null)
                .getStatus());
        // startsWith also fixes the key order in the JSON: color first, then size.
        assertTrue(props("props-local/a/one.txt").startsWith("200 {\"properties\":{\"color\":[\"red\"],\"size\":[\"1\",\"2\"]}"));
        assertTrue(props("props-local/a/two.txt").contains("\"color\":[\"red\"]"));

        // Deletes from one file only, with no recursion, so two.txt keeps its color (checked
        // below).
        assertEquals(204, addon.deletePathProperties("props-local/a/one.txt", null, new StringList("color")).getStatus());
        assertFalse(props("props-local/a/one.txt").contains("color"));
        assertTrue(props("props-local/a/two.txt").contains("color"));

        Map<Property, List<String>> modified = Collections.singletonMap(new Property("color"), List.of("blue"));
        Map<Property, List<String>> added = Collections.singletonMap(new Property("shape"), List.of("round"));
        // Arguments after the path are the keys to remove, then the added map, then the modified
        // map: size is dropped, shape=round is added and color becomes blue.
        assertEquals(204, addon.patchProperties(RepoPathFactory.create("props-local", "a/two.txt"), null,
                List.of("size"), added, modified).getStatus());
        String two = props("props-local/a/two.txt");
        assertTrue(two.contains("\"color\":[\"blue\"]") && two.contains("\"shape\":[\"round\"]"), two);
        assertFalse(two.contains("size"), two);
    }

    @Test
    void propertyRulesAndErrors() {
        // the harmless mistake: a property with no name
        BadRequestException noName = assertThrows(BadRequestException.class,
                () -> addon.savePathProperties("props-local/a/one.txt", null, new KeyValueList("=red"), null));
        // The exact text is asserted because callers see this message.
        assertEquals("Property name cannot be empty", noName.getMessage());
        // A semicolon in the name is rejected as well.
        assertThrows(BadRequestException.class,
                () -> addon.savePathProperties("props-local/a/one.txt", null, new KeyValueList("a;b=1"), null));
        // A missing item answers 404 as a status rather than as a thrown exception.
        assertEquals(404, addon.savePathProperties("props-local/a/none.txt", null, new KeyValueList("k=v"), null)
                .getStatus());
        assertEquals(404, addon.savePathProperties("props-remote/a/one.txt", null, new KeyValueList("k=v"), null)
                .getStatus());
        // Null keys to delete answer 400.
        assertEquals(400, addon.deletePathProperties("props-local/a/one.txt", null, null).getStatus());
        // recursive with atomic=true writes each property on its own; the name rule holds there too
        assertThrows(BadRequestException.class,
                () -> addon.savePathProperties("props-local/a", "1", new KeyValueList("a b=1"), "true"));
        // The user reset happens in the per-test cleanup, not here.
        AuthenticationHolder.setUsername("nobody");
        // The path does not exist, yet the call throws the authorization error instead of
        // answering 404, so the permission check comes first.
        assertThrows(AuthorizationRestException.class,
                () -> addon.deletePathProperties("props-local/a/none.txt", null, new StringList("k")));
    }

    @Test
    void sha256OfATree() throws Exception {
        // Recursion reaches the nested folder c as well as the file directly under b.
        addon.addPropertySha256RecursivelyMultiple(RepoPathFactory.create("props-local2", "b"));
        for (String path : Arrays.asList("props-local2/b/c/three.txt", "props-local2/b/four.txt")) {
            String sha256 = DigestUtils.sha256Hex(("content of " + path).getBytes(StandardCharsets.UTF_8));
            assertTrue(props(path).contains("\"sha256\":[\"" + sha256 + "\"]"), path);
        }
    }

    @Test
    void mavenMetadataFilteredByProperties() throws Exception {
        InternalRepositoryService repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
        // Three versions are listed; the pom properties below mark 1.1 and 2.0 as passed and 1.0
        // as failed.
        String metadata = "<metadata><groupId>org.acme</groupId><artifactId>lib</artifactId><versioning><versions>"
                + "<version>1.0</version><version>1.1</version><version>2.0</version></versions></versioning></metadata>";
        assertEquals(201, program.call("PUT", "props-local/org/acme/lib/maven-metadata.xml", metadata, "admin",
                "Content-Type: text/xml").status);
        for (String version : Arrays.asList("1.0", "1.1", "2.0")) {
            assertEquals(201, program.call("PUT", "props-local/org/acme/lib/" + version + "/lib-" + version + ".pom",
                    "<project/>", "admin", "Content-Type: text/xml").status);
        }
        addon.savePathProperties("props-local/org/acme/lib/1.1/lib-1.1.pom", null, new KeyValueList("qa=passed"), null);
        addon.savePathProperties("props-local/org/acme/lib/2.0/lib-2.0.pom", null, new KeyValueList("qa=passed"), null);
        addon.savePathProperties("props-local/org/acme/lib/1.0/lib-1.0.pom", null, new KeyValueList("qa=failed"), null);

        RepoPath metadataPath = RepoPathFactory.create("props-local", "org/acme/lib/maven-metadata.xml");
        // The request path carries the matrix parameter ";qa=passed", while the second argument is
        // the plain path of the stored metadata.
        RepoResource filtered = addon.assembleDynamicMetadata(new InternalRequestContext(new InternalArtifactoryRequest(
                RepoPathFactory.create("props-local", "org/acme/lib/maven-metadata.xml;qa=passed"))), metadataPath);
        String content = ((ResolvedResource) filtered).getContent();
        assertTrue(content.contains("<version>1.1</version>") && content.contains("<version>2.0</version>"), content);
        assertFalse(content.contains("<version>1.0</version>"), content);
        // After 1.0 is filtered out, the release element is set to 2.0, the highest remaining
        // version.
        assertTrue(content.contains("<release>2.0</release>"), content);
        // no match, or no properties: the stored file
        RepoResource none = addon.assembleDynamicMetadata(new InternalRequestContext(new InternalArtifactoryRequest(
                RepoPathFactory.create("props-local", "org/acme/lib/maven-metadata.xml;qa=unknown"))), metadataPath);
        // No version matches qa=unknown, so the stored file's resource comes back with its own
        // path, not a resolved copy.
        assertFalse(none instanceof ResolvedResource);
        assertEquals(metadataPath, none.getRepoPath());
        assertFalse(addon.assembleDynamicMetadata(new InternalRequestContext(new InternalArtifactoryRequest(metadataPath)),
                metadataPath) instanceof ResolvedResource);
        // the core's default add-on (no licence) serves the stored file
        assertFalse(program.boot().getContext().getBean(AddonsManager.class).addonByType(PropertiesAddon.class)
                .assembleDynamicMetadata(new InternalRequestContext(new InternalArtifactoryRequest(RepoPathFactory.create(
                        "props-local", "org/acme/lib/maven-metadata.xml;qa=passed"))), metadataPath)
                instanceof ResolvedResource);
        // Filtering builds a new resource and leaves the stored metadata file in the repository.
        assertTrue(repositories.exists(metadataPath));
    }

    @Test
    void smartRemoteTakesPropertiesAndStatisticsFromASecondInstance() throws Exception {
        // The upstream's home sits inside the shared temporary directory, so it is removed with
        // it.
        File upstreamHome = new File(home, "upstream");
        java.util.Properties upstreamSettings = Boot.loadSettings();
        upstreamSettings.setProperty("home", upstreamHome.getPath());
        // Try-with-resources closes the upstream even when an assertion fails.
        try (RunningProgram upstream = new RunningProgram(upstreamSettings, "/")) {
            assertEquals(201, upstream.call("PUT", "props-local/lib/x.jar", "jar bytes", "admin",
                    "Content-Type: application/java-archive").status);
            RepoPath upstreamPath = RepoPathFactory.create("props-local", "lib/x.jar");
            upstream.boot().getContext().getBean(PropertiesAddonImpl.class).addProperty(upstreamPath, null,
                    new Property("build.name"), "app");
            // Starting the upstream changes the thread default, so this thread is bound back to
            // the first program before its beans are used.
            asDeployer();
            InternalRepositoryService repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
            // Points props-remote at the upstream's props-local; the GET below fetches and caches
            // the jar through it.
            repositories.remoteRepoDescriptorByKey("props-remote").setUrl(upstream.url("props-local"));
            RunningProgram.Answer fetched = program.call("GET", "props-remote/lib/x.jar", null, "admin");
            assertEquals(200, fetched.status);
            // A fetch alone copies no properties onto the cached item.
            assertEquals(404, program.call("GET", "api/storage/props-remote/lib/x.jar?properties", null, "admin").status);
            RepoPath cached = RepoPathFactory.create("props-remote", "lib/x.jar");
            // the core's default add-on syncs nothing
            program.boot().getContext().getBean(AddonsManager.class).addonByType(PropertiesAddon.class)
                    .updateRemoteProperties(repositories.remoteRepositoryByKey("props-remote"), cached);
            assertEquals(404, program.call("GET", "api/storage/props-remote/lib/x.jar?properties", null, "admin").status);

            // The implementation reads build.name=app from the upstream and writes it on the
            // cached copy.
            addon.updateRemoteProperties(repositories.remoteRepositoryByKey("props-remote"), cached);
            assertTrue(props("props-remote/lib/x.jar").contains("\"build.name\":[\"app\"]"));

            // the upstream records the downloads the smart remote's server reports
            assertFalse(upstream.boot().getContext().getBean(AddonsManager.class).addonByType(SmartRepoAddon.class)
                    .supportRemoteStats());
            SmartRepoAddonImpl smart = upstream.boot().getContext().getBean(SmartRepoAddonImpl.class);
            assertTrue(smart.supportRemoteStats());
            // The reported count of 3 and the user admin reach the upstream's stats as
            // remoteDownloadCount and remoteLastDownloadedBy; program.url("") names the reporting
            // server.
            smart.fileDownloadedRemotely(new StatsInfo(0, "props-remote/lib/x.jar", "admin", 1700000000000L, 3),
                    program.url(""), upstreamPath);
            String stats = upstream.call("GET", "api/storage/props-local/lib/x.jar?stats", null, "admin").text;
            assertTrue(stats.contains("\"remoteDownloadCount\":3") && stats.contains("\"remoteLastDownloadedBy\":\"admin\""),
                    stats);
        }
    }
}
