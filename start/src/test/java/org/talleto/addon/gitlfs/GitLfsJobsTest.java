/*
 * Drives the Git LFS endpoints of a booted program end to end over HTTP and checks statuses, JSON
 * answers and the bytes that come back. Each test starts a fresh program in its own temporary
 * home, with the remote pointed at an upstream server that the test fills, and both are closed
 * after the test. The batch and batchBody helpers build and post a batch request, and local turns
 * an action's absolute href into a path that the test can follow with a second call. The SSH and
 * UI tests take add-on beans straight from the booted context instead of going over HTTP.
 */
package org.talleto.addon.gitlfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.session.ServerSession;
import org.apache.wicket.util.tester.WicketTester;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.gitlfs.expirable.GitLfsCacheExpirable;
import org.talleto.addon.gitlfs.web.config.GitLfsSupportConfigSection;
import org.talleto.addon.gitlfs.web.dist.GitLfsDistributionManagementPanel;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Git LFS jobs as the program serves them under /api/lfs/<repoKey>: the start's locals gitlfs-local and
 * gitlfs-local2, the remote gitlfs-remote over an object store the test serves on 127.0.0.1, and the virtual gitlfs
 * over the three that uploads into gitlfs-local. The SSH authentication sits behind the licence check (the core's SSH
 * server reaches it through addonByType), so its test runs on the add-on's own bean.
 */
class GitLfsJobsTest {

    /**
     * Passed as an extra header to each LFS call, so the endpoint receives the Git LFS media type.
     */
    private static final String LFS = "Content-Type: application/vnd.git-lfs+json";
    /**
     * A well-formed sha256 of content that no test stores, so lookups of it reach the not-found
     * branches without failing a format check.
     */
    private static final String UNKNOWN = DigestUtils.sha256Hex("nothing stored");

    @TempDir
    File home;

    private final ObjectMapper mapper = new ObjectMapper();
    private UpstreamServer objectStore;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // The upstream server has to exist before boot because its URL goes into the settings
        // below.
        objectStore = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.gitlfs-remote.url", objectStore.url());
        // Lets the "reader" user log in, which the refusal test needs to get a per-object 403
        // instead of a 401.
        settings.setProperty("user.reader.password", "secret");
        // a virtual that names no repository to deploy into
        settings.setProperty("repo.gitlfs-nodeploy.type", "virtual");
        settings.setProperty("repo.gitlfs-nodeploy.packageType", "gitlfs");
        // Its only member is gitlfs-local and no deploy target is set, so the refusal test expects
        // an upload batch against it to end in 400.
        settings.setProperty("repo.gitlfs-nodeploy.repositories", "gitlfs-local");
        // The second argument is the prefix that relative call paths are resolved under: here it
        // is the root, so every call spells out api/lfs/ itself.
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        objectStore.close();
    }

    /**
     * Fails the test with the response body as its message unless the status is 200, then returns
     * only the objects array. Per-object errors still arrive inside a 200 answer, so callers
     * inspect each element.
     */
    private JsonNode batch(String repoKey, String operation, String user, String... oids) throws Exception {
        Answer answer = program.call("POST", "api/lfs/" + repoKey + "/objects/batch", batchBody(operation, oids), user,
                LFS);
        assertEquals(200, answer.status, answer.text);
        return mapper.readTree(answer.text).get("objects");
    }

    /**
     * Builds the JSON by concatenation, which works because oids are hex and need no escaping.
     * Every object claims size 10 whatever its real length. For example batchBody("upload", "ab")
     * gives {"operation":"upload","transfers":["basic"],"objects":[{"oid":"ab","size":10}]}, and
     * no oids gives an empty objects array.
     */
    private static String batchBody(String operation, String... oids) {
        List<String> objects = new ArrayList<>();
        for (String oid : oids) {
            objects.add("{\"oid\":\"" + oid + "\",\"size\":10}");
        }
        return "{\"operation\":\"" + operation + "\",\"transfers\":[\"basic\"],\"objects\":[" + String.join(",", objects)
                + "]}";
    }

    /**
     * The path of an action's href on the program.
     */
    private String local(JsonNode action) {
        String href = action.get("href").getTextValue();
        // Checking the prefix first makes an href pointing anywhere else fail with its own text,
        // instead of producing a nonsense path from the substring.
        assertTrue(href.startsWith(program.url("")), href);
        return href.substring(program.url("").length());
    }

    /**
     * Shards by the first two pairs of hex digits, so an oid starting "3fa9" maps to
     * objects/3f/a9/3fa9…. The oid needs at least four characters.
     */
    private static String objectPath(String oid) {
        return "objects/" + oid.substring(0, 2) + "/" + oid.substring(2, 4) + "/" + oid;
    }

    @Test
    void pushesThroughTheVirtualAndPullsTheObjectsBack() throws Exception {
        byte[] one = "first large file".getBytes(StandardCharsets.UTF_8);
        byte[] two = "second large file, a bit longer".getBytes(StandardCharsets.UTF_8);
        String oneOid = DigestUtils.sha256Hex(one);
        String twoOid = DigestUtils.sha256Hex(two);

        // Both objects are new, so each answer carries an upload action.
        JsonNode uploads = batch("gitlfs", "upload", "admin", oneOid, twoOid);
        assertEquals(2, uploads.size());
        for (JsonNode object : uploads) {
            JsonNode upload = object.get("actions").get("upload");
            String oid = object.get("oid").getTextValue();
            // the virtual sends uploads to its default deployment repository, the oid as a matrix parameter
            assertEquals("gitlfs-local/" + objectPath(oid) + ";sha256=" + oid, local(upload));
            assertEquals(oid, upload.get("header").get("X-Checksum-Sha256").getTextValue());
            assertTrue(upload.get("header").get("Authorization").getTextValue().startsWith("Basic "));
            // Each href is followed with the bytes that match its oid, so the stored checksum
            // agrees with the one in the header.
            assertEquals(201, program.send("PUT", local(upload), oid.equals(oneOid) ? one : two, "admin",
                    "Content-Type: application/octet-stream").status);
        }
        // Verify is asked through the virtual, not the local that holds the object.
        assertEquals(200, program.call("POST", "api/lfs/gitlfs/objects/" + oneOid + "/verify", null, "admin").status);

        JsonNode downloads = batch("gitlfs", "download", "admin", oneOid, twoOid);
        assertEquals(2, downloads.size());
        for (JsonNode object : downloads) {
            byte[] expected = object.get("oid").getTextValue().equals(oneOid) ? one : two;
            // The size comes from the stored object, not from the 10 that the batch request
            // claimed.
            assertEquals(expected.length, object.get("size").getLongValue());
            JsonNode download = object.get("actions").get("download");
            // Unlike the upload href, the download href carries no sha256 matrix parameter.
            assertEquals("gitlfs-local/" + objectPath(object.get("oid").getTextValue()), local(download));
            assertArrayEquals(expected, program.send("GET", local(download), null, "admin").bytes);
        }
        // an object already stored needs no upload: the answer has no action
        assertNull(batch("gitlfs-local", "upload", "admin", oneOid).get(0).get("actions"));
    }

    @Test
    void pullsThroughTheRemoteFromItsObjectStore() throws Exception {
        byte[] remote = "stored upstream".getBytes(StandardCharsets.UTF_8);
        String oid = DigestUtils.sha256Hex(remote);
        // Stored under the same sharded path that the remote requests upstream.
        objectStore.hosted.put("/" + objectPath(oid), remote);

        JsonNode objects = batch("gitlfs", "download", "admin", oid, UNKNOWN);
        // The test does not assume any order of objects in the answer, so it picks the found and
        // missing entries by oid.
        JsonNode found = objects.get(0).get("oid").getTextValue().equals(oid) ? objects.get(0) : objects.get(1);
        JsonNode missing = found == objects.get(0) ? objects.get(1) : objects.get(0);
        assertEquals(remote.length, found.get("size").getLongValue());
        JsonNode download = found.get("actions").get("download");
        assertEquals("gitlfs-remote/" + objectPath(oid), local(download));
        assertArrayEquals(remote, program.send("GET", local(download), null, "admin").bytes);
        // an unknown object: its own error, the others still answered
        assertEquals(404, missing.get("error").get("code").getIntValue());
        assertEquals("Object does not exist", missing.get("error").get("message").getTextValue());
        // A missing object is reported with size -1, not with the size sent in the request.
        assertEquals(-1, missing.get("size").getLongValue());
        // a remote takes no upload
        Answer upload = program.call("POST", "api/lfs/gitlfs-remote/objects/batch", batchBody("upload", oid), "admin", LFS);
        assertEquals(501, upload.status);
        assertEquals("Unsupported operation 'upload'.", upload.text);
    }

    @Test
    void legacyObjectsApiGivesDownloadAndUploadLinks() throws Exception {
        byte[] content = "legacy object".getBytes(StandardCharsets.UTF_8);
        String oid = DigestUtils.sha256Hex(content);

        // The legacy single-object POST; 13 is the byte length of "legacy object". It answers 202
        // while the object still has to be uploaded.
        Answer post = program.call("POST", "api/lfs/gitlfs-local2/objects", "{\"oid\":\"" + oid + "\",\"size\":13}",
                "admin", LFS);
        assertEquals(202, post.status, post.text);
        JsonNode upload = mapper.readTree(post.text).get("actions").get("upload");
        assertEquals("gitlfs-local2/" + objectPath(oid) + ";sha256=" + oid, local(upload));
        program.send("PUT", local(upload), content, "admin", "Content-Type: application/octet-stream");

        Answer again = program.call("POST", "api/lfs/gitlfs-local2/objects", "{\"oid\":\"" + oid + "\",\"size\":13}",
                "admin", LFS);
        // Once the object is stored, the same POST gives 200 and no actions.
        assertEquals(200, again.status);
        assertNull(mapper.readTree(again.text).get("actions"));

        Answer get = program.call("GET", "api/lfs/gitlfs-local2/objects/" + oid, null, "admin");
        assertEquals(200, get.status);
        JsonNode object = mapper.readTree(get.text);
        assertEquals(13, object.get("size").getLongValue());
        assertArrayEquals(content, program.send("GET", local(object.get("actions").get("download")), null, "admin")
                .bytes);
        // through the virtual, from its first member that has it
        assertEquals(200, program.call("GET", "api/lfs/gitlfs/objects/" + oid, null, "admin").status);

        Answer unknown = program.call("GET", "api/lfs/gitlfs-local2/objects/" + UNKNOWN, null, "admin");
        assertEquals(404, unknown.status);
        assertEquals("oid " + UNKNOWN + " doesn't exist.", unknown.text);
        // A legacy POST to the remote, which here also lacks a size, is refused with 400.
        assertEquals(400, program.call("POST", "api/lfs/gitlfs-remote/objects", "{\"oid\":\"" + oid + "\"}", "admin",
                LFS).status);
    }

    @Test
    void refusesWhatTheRequestOrTheUserLacks() throws Exception {
        String oid = DigestUtils.sha256Hex("x");
        // A batch body with an objects array but no operation field.
        Answer noOperation = program.call("POST", "api/lfs/gitlfs-local/objects/batch", "{\"objects\":[]}", "admin",
                LFS);
        assertEquals(400, noOperation.status);
        assertEquals("'operation' field must be specified in batch operations.", noOperation.text);

        // A null user sends no credentials, so the answer is a 401 with a Basic challenge, not a
        // per-object error.
        Answer anonymous = program.call("POST", "api/lfs/gitlfs-local/objects/batch", batchBody("upload", oid), null,
                LFS);
        assertEquals(401, anonymous.status);
        assertEquals("Basic realm=\"Artifactory Realm\"", anonymous.header("WWW-Authenticate"));

        // a user who may read but not deploy: the object's own 403 error in the batch
        JsonNode refused = batch("gitlfs-local", "upload", "reader", oid).get(0);
        assertEquals(403, refused.get("error").get("code").getIntValue());
        assertEquals("You do not have deploy permissions for the requested path",
                refused.get("error").get("message").getTextValue());

        // Verify on an oid that was never uploaded gives a plain-text 404, not a JSON error.
        Answer verify = program.call("POST", "api/lfs/gitlfs-local/objects/" + oid + "/verify", null, "admin");
        assertEquals(404, verify.status);
        assertEquals("oid " + oid + " doesn't exist.", verify.text);
        // npm-local exists but is not a Git LFS repository, which gives 400, while an unknown key
        // gives 404 below.
        Answer generic = program.call("POST", "api/lfs/npm-local/objects/" + oid + "/verify", null, "admin");
        assertEquals(400, generic.status);
        assertEquals("Repository does not support Git LFS", generic.text);
        assertEquals(404, program.call("POST", "api/lfs/no-such-repo/objects/batch", batchBody("download", oid),
                "admin", LFS).status);
        assertEquals(400, program.call("POST", "api/lfs/gitlfs-nodeploy/objects/batch", batchBody("upload", oid),
                "admin", LFS).status);
    }

    @Test
    void answersGitLfsAuthenticateOverSshWithAWorkingToken() throws Exception {
        // Taken from the context directly because the core SSH server reaches the add-on only
        // through the licence-gated lookup.
        GitLfsAddonImpl addon = context.getBean(GitLfsAddonImpl.class);
        // Recognition goes by the command text: git-lfs-authenticate counts as an LFS command, and
        // a plain git pack command does not.
        assertTrue(addon.isGitLfsCommand("git-lfs-authenticate artifactory/gitlfs-local upload"));
        assertFalse(addon.isGitLfsCommand("git-upload-pack 'repo.git'"));

        Command command = addon.createGitLfsCommand("git-lfs-authenticate artifactory/gitlfs-local download "
                + UNKNOWN);
        ((SessionAware) command).setSession((ServerSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServerSession.class}, (proxy, method, args) -> "getAttribute".equals(method.getName())
                        ? "admin" : null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array so the anonymous callback can store the exit code. It stays at -1 if
        // neither overload is called.
        int[] exit = {-1};
        command.setOutputStream(out);
        command.setErrorStream(new ByteArrayOutputStream());
        command.setExitCallback(new ExitCallback() {
            @Override
            public void onExit(int exitValue) {
                exit[0] = exitValue;
            }

            @Override
            public void onExit(int exitValue, String exitMessage) {
                exit[0] = exitValue;
            }
        });
        // The exit code is read right after this call, so the test expects start to have run the
        // command to completion.
        command.start(null);

        assertEquals(0, exit[0]);
        JsonNode answer = mapper.readTree(out.toString(StandardCharsets.UTF_8));
        // the href under the configured base URL
        assertEquals("http://127.0.0.1:8081/api/lfs/gitlfs-local", answer.get("href").getTextValue());
        String authorization = answer.get("header").get("Authorization").getTextValue();
        // The token is sent back unchanged as the Authorization header of the batch call below.
        assertTrue(authorization.startsWith("Bearer "), authorization);
        // the token is the user's: the LFS API answers it
        assertEquals(200, program.call("POST", "api/lfs/gitlfs-local/objects/batch", batchBody("upload", UNKNOWN),
                authorization, LFS).status);
    }

    @Test
    void setsUpTheRepositoryInTheUiAndExpiresCachedObjects() {
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        // The config sections are built inside WicketRequest.run on the booted context, not in a
        // tester page.
        WicketRequest.run(context, () -> {
            RepoDescriptor lfs = repositories.repoDescriptorByKey("gitlfs-local");
            GitLfsSupportConfigSection section = new GitLfsSupportConfigSection(lfs);
            // Git LFS support shows as on for an LFS repository, and the label gives the
            // .gitconfig url built from the base URL and the repo key.
            assertEquals(Boolean.TRUE, section.get("enableGitLfsSupport").getDefaultModelObject());
            String label = (String) section.get("gitLfsRepoUrlLabel").getDefaultModelObject();
            assertTrue(label.startsWith("To use this repository add url = \"http://") &&
                    label.endsWith("/api/lfs/gitlfs-local\" under the [lfs] section of your git repo's .gitconfig file"),
                    label);
            assertTrue(section.get("gitLfsRepoUrlLabel").isVisible());
            GitLfsSupportConfigSection generic = new GitLfsSupportConfigSection(repositories.repoDescriptorByKey(
                    "npm-local"));
            // For a repository of another package type the flag is off and the URL label is
            // hidden.
            assertEquals(Boolean.FALSE, generic.get("enableGitLfsSupport").getDefaultModelObject());
            assertFalse(generic.get("gitLfsRepoUrlLabel").isVisible());
        });
        WicketTester tester = WicketRequest.tester(context);
        // The tester is destroyed in finally so that it is released even when an assertion fails.
        try {
            tester.startComponentInPage(new GitLfsDistributionManagementPanel("dist",
                    RepoPathFactory.create("gitlfs-local", "")));
            String snippet = tester.getLastResponseAsString();
            assertTrue(snippet.contains("#To use this repository as a Git LFS endpoint add the following to"
                    + " .gitconfig:\n[lfs]\nurl = http://") && snippet.contains("/api/lfs/gitlfs-local\n\n"), snippet);
        } finally {
            tester.destroy();
        }

        GitLfsCacheExpirable expirable = context.getBean(GitLfsCacheExpirable.class);
        // A sharded object path in the remote's cache is expirable, while an npm tarball path in
        // another package type's cache is not.
        assertTrue(expirable.isExpirable((LocalCacheRepo) repositories.repositoryByKey("gitlfs-remote-cache"),
                objectPath(UNKNOWN)));
        assertFalse(expirable.isExpirable((LocalCacheRepo) repositories.repositoryByKey("npm-remote-cache"),
                "pkg/-/pkg-1.0.0.tgz"));
    }
}
