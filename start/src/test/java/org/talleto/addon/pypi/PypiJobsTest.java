package org.talleto.addon.pypi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.pypi.web.PypiDistributionManagementPanel;
import org.talleto.addon.pypi.web.PypiPackageInfoPanel;
import org.talleto.addon.pypi.web.config.PypiSupportConfigSection;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.TestArchives;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The PyPI jobs as pip and twine use the program: uploads as twine posts them to /api/pypi/<repo>, the simple index
 * at /api/pypi/<repo>/simple/ (the files at /api/<repo>/<path>), XML-RPC search, a simple index that the test serves on 127.0.0.1 behind the remote.
 * The local index upkeep runs from the storage events (the PyPI service is called directly, not through the licence
 * check); the package metadata the core asks the add-on for is taken from PypiAddonImpl out of the context.
 */
class PypiJobsTest {

    /**
     * The multipart delimiter used in the Content-Type header that upload sends and in every part
     * that form and field write. The header and the parts must use the same value, or the server
     * cannot split the body into fields.
     */
    private static final String BOUNDARY = "----pypi-test-boundary";

    /**
     * A new directory for each test, set as the program's home. Storage, indexes and trash
     * therefore never carry over between tests, and the reindex test can look under it for the
     * trash folder.
     */
    @TempDir
    File home;

    /**
     * The upstream's hosted map gives the body for a request key and its hits map counts requests
     * per key. The keys here have the form "METHOD URI", as built by the first lambda in start.
     */
    private UpstreamServer upstream;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    /**
     * Kept so tests can compare downloads byte for byte, recompute its sha256 and upload the same
     * wheel to local repositories.
     */
    private byte[] tinyup;

    @BeforeEach
    void start() throws Exception {
        // Built before the upstream pages because the project page embeds the wheel's sha256 in
        // the link fragment.
        tinyup = wheel("tinyup", "0.1.0", "An upstream package");
        // Each request is identified by its method and URI, the same form as the keys put into
        // hosted below and read from hits in the remote test.
        upstream = new UpstreamServer(exchange -> exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                key -> 404);
        upstream.hosted.put("GET /simple/", "<html><body><a href=\"/simple/tinyup/\">tinyup</a></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        // The upstream link is relative (../../packages/ab/...), carries a sha256 fragment and an
        // escaped data-requires-python attribute. The remote has to rewrite the path and keep both
        // the fragment and the attribute, which the remote test checks.
        upstream.hosted.put("GET /simple/tinyup/", ("<html><body><a href=\"../../packages/ab/tinyup-0.1.0-py3-none-any.whl"
                + "#sha256=" + DigestUtils.sha256Hex(tinyup) + "\" data-requires-python=\"&gt;=3.7\">"
                + "tinyup-0.1.0-py3-none-any.whl</a><br/></body></html>").getBytes(StandardCharsets.UTF_8));
        upstream.hosted.put("GET /packages/ab/tinyup-0.1.0-py3-none-any.whl", tinyup);
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // Points pypi-remote at this test's upstream, so the remote's index, packages and search
        // answers come from the hosted map.
        settings.setProperty("repo.pypi-remote.url", upstream.url() + "/");
        // The second argument is the prefix for request paths. A path such as
        // pypi/pypi-local/simple/ or pypi-local2/greet-util/... in the tests is sent under /api/.
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @Test
    void uploadedDistributionsAreIndexedAndServedToPip() throws Exception {
        // Two kinds of distribution: a wheel whose name has an underscore, and an sdist whose name
        // has a hyphen. The index lists both by their normalized hyphenated names.
        byte[] wheel = wheel("hello_talleto", "1.0.0", "Says hello");
        byte[] sdist = sdist("greet-util", "0.2.0", "Greeting helpers");
        assertEquals(200, upload("pypi-local", "hello_talleto-1.0.0-py3-none-any.whl", wheel, "hello_talleto",
                "1.0.0").status);
        assertEquals(200, upload("pypi-local", "greet-util-0.2.0.tar.gz", sdist, "greet-util", "0.2.0").status);

        // Polls until both projects are listed, because indexing runs after the upload has already
        // answered 200; hello_talleto shows up as hello-talleto.
        String index = await("pypi/pypi-local/simple/", text -> text.contains("greet-util") && text.contains("hello-talleto"));
        // Requires-Python ">=3.6" from the wheel's METADATA appears HTML-escaped as &gt;=3.6 on
        // the project's entry in the root index.
        assertTrue(index.contains("<a href=\"hello-talleto\" data-requires-python=\"&gt;=3.6\">hello-talleto</a>"), index);
        String page = program.get("pypi/pypi-local/simple/hello-talleto/").text;
        String link = "../../hello_talleto/1.0.0/hello_talleto-1.0.0-py3-none-any.whl#sha256=" + DigestUtils.sha256Hex(wheel);
        assertTrue(page.contains("<a href=\"" + link + "\""), page);
        // pip follows the link from the page (a differently spelled name finds the same distribution)
        assertArrayEquals(wheel, program.get("pypi/pypi-local/hello_talleto/1.0.0/hello_talleto-1.0.0-py3-none-any.whl").bytes);
        // Greet_Util, with a capital letter and an underscore, reaches the same project page as
        // greet-util.
        assertTrue(program.get("pypi/pypi-local/simple/Greet_Util/").text.contains("greet-util-0.2.0.tar.gz#sha256="
                + DigestUtils.sha256Hex(sdist)));
        assertArrayEquals(sdist, program.get("pypi/pypi-local/greet-util/0.2.0/greet-util-0.2.0.tar.gz").bytes);
        // The properties come from the archive's PKG-INFO, not from the form. The form's summary
        // would be "uploaded greet-util", while pypi.summary holds "Greeting helpers".
        org.talleto.md.Properties properties = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("pypi-local", "greet-util/0.2.0/greet-util-0.2.0.tar.gz"));
        assertEquals("greet-util", properties.getFirst("pypi.name"));
        assertEquals("0.2.0", properties.getFirst("pypi.version"));
        assertEquals("Greeting helpers", properties.getFirst("pypi.summary"));
        // An unknown project gets 404, not an empty page.
        assertEquals(404, program.get("pypi/pypi-local/simple/nothing-here/").status);
    }

    @Test
    void aDistributionLeavesTheIndexWithItsLastFile() throws Exception {
        // Two versions of one project in pypi-local2, so removing one file must not drop the
        // project.
        upload("pypi-local2", "greet-util-0.1.0.tar.gz", sdist("greet-util", "0.1.0", "old"), "greet-util", "0.1.0");
        upload("pypi-local2", "greet-util-0.2.0.tar.gz", sdist("greet-util", "0.2.0", "new"), "greet-util", "0.2.0");
        await("pypi/pypi-local2/simple/", text -> text.contains("greet-util"));
        // The delete goes to the plain repository path, without the pypi/ prefix, as admin, and
        // answers 204.
        assertEquals(204, program.call("DELETE", "pypi-local2/greet-util/0.1.0/greet-util-0.1.0.tar.gz", null,
                "admin").status);
        // once a later upload is indexed, the delete before it has been: the other version keeps the distribution
        upload("pypi-local2", "tinyup-0.1.0-py3-none-any.whl", tinyup, "tinyup", "0.1.0");
        // The wait ends only once tinyup is listed. The assertion then needs greet-util to still
        // be there, because version 0.2.0 remains.
        assertTrue(await("pypi/pypi-local2/simple/", text -> text.contains("tinyup")).contains("greet-util"));
        assertEquals(204, program.call("DELETE", "pypi-local2/greet-util/0.2.0/greet-util-0.2.0.tar.gz", null,
                "admin").status);
        // Once the last greet-util file is gone, the project leaves the index. tinyup must still
        // be listed, so an empty or failed page cannot pass.
        await("pypi/pypi-local2/simple/", text -> !text.contains("greet-util") && text.contains("tinyup"));
    }

    @Test
    void aPackageWhoseMetadataLiesTooDeepIsIndexedByTheNameItWasUploadedWith() throws Exception {
        // A hand-built sdist whose only PKG-INFO lies two folders below the root and names
        // other-name 9.9.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            // only the archive root or one folder below it is read
            TestArchives.entry(tar, "deep-1.0/nested/PKG-INFO", metadata("other-name", "9.9", "not read"));
        }
        // The form still sends name deep, version 1.0 and summary "uploaded deep", and these are
        // all the indexer has to go on.
        assertEquals(200, upload("pypi-local2", "deep-1.0.tar.gz", bytes.toByteArray(), "deep", "1.0").status);
        // With no readable metadata there is no Requires-Python, so the entry has a bare href with
        // no data-requires-python attribute.
        assertTrue(await("pypi/pypi-local2/simple/", text -> text.contains(">deep</a>")).contains("<a href=\"deep\">"));
        assertFalse(program.get("pypi/pypi-local2/simple/").text.contains("other-name"));
        // The summary property falls back to the form's summary field.
        assertEquals("uploaded deep", context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("pypi-local2", "deep/1.0/deep-1.0.tar.gz")).getFirst("pypi.summary"));
    }

    @Test
    void theRemoteServesTheUpstreamIndexWithLinksToItsOwnPackages() throws Exception {
        // The remote turns the upstream's ../../packages/ab/... into
        // ../../packages/packages/ab/..., so pip downloads through this repository. The sha256
        // fragment and the requires-python attribute are kept.
        String page = program.get("pypi/pypi-remote/simple/tinyup/").text;
        String link = "../../packages/packages/ab/tinyup-0.1.0-py3-none-any.whl#sha256=" + DigestUtils.sha256Hex(tinyup);
        assertTrue(page.contains("<a href=\"" + link + "\" data-requires-python=\"&gt;=3.7\">"), page);
        // Following the rewritten link returns exactly the bytes the upstream hosts for
        // /packages/ab/....
        assertArrayEquals(tinyup, program.get("pypi/pypi-remote/packages/packages/ab/tinyup-0.1.0-py3-none-any.whl").bytes);
        assertTrue(program.get("pypi/pypi-remote/simple/").text.contains("<a href=\"tinyup\">tinyup</a>"));
        // the page and the package are cached: asked again, the upstream is not asked again
        program.get("pypi/pypi-remote/simple/tinyup/");
        program.get("pypi/pypi-remote/packages/packages/ab/tinyup-0.1.0-py3-none-any.whl");
        // Each page and file was asked for twice but fetched from the upstream once. The second
        // answers came from the remote's cache.
        assertEquals(1, upstream.hits.get("GET /packages/ab/tinyup-0.1.0-py3-none-any.whl").get());
        assertEquals(1, upstream.hits.get("GET /simple/tinyup/").get());
        // The upstream has nothing hosted for /simple/unknown/, and the remote passes that on as
        // 404.
        assertEquals(404, program.get("pypi/pypi-remote/simple/unknown/").status);
    }

    @Test
    void theVirtualMergesItsMembersAndUploadsToItsDeploymentRepository() throws Exception {
        byte[] wheel = wheel("hello_talleto", "1.0.0", "Says hello");
        assertEquals(200, upload("pypi-virtual", "hello_talleto-1.0.0-py3-none-any.whl", wheel, "hello_talleto",
                "1.0.0").status);
        assertTrue(context.getBean(InternalRepositoryService.class).exists(RepoPathFactory.create("pypi-local",
                "hello_talleto/1.0.0/hello_talleto-1.0.0-py3-none-any.whl")));
        // Waits for pypi-local's own index before reading the virtual's merged pages.
        await("pypi/pypi-local/simple/", text -> text.contains("hello-talleto"));

        String index = program.get("pypi/pypi-virtual/simple/").text;
        // The merged root index holds the local project and the remote member's tinyup.
        assertTrue(index.contains(">hello-talleto</a>") && index.contains(">tinyup</a>"), index);
        assertTrue(program.get("pypi/pypi-virtual/simple/hello-talleto/").text.contains("../../hello_talleto/1.0.0/"));
        assertArrayEquals(wheel, program.get("pypi/pypi-virtual/hello_talleto/1.0.0/hello_talleto-1.0.0-py3-none-any.whl").bytes);
        // A page that comes from the remote member keeps the remote's packages/packages/ link, and
        // that path also resolves through the virtual.
        assertTrue(program.get("pypi/pypi-virtual/simple/tinyup/").text.contains("../../packages/packages/ab/tinyup-0.1.0"));
        assertArrayEquals(tinyup, program.get("pypi/pypi-virtual/packages/packages/ab/tinyup-0.1.0-py3-none-any.whl").bytes);
    }

    @Test
    void theVirtualAnswersAScopedListWithAnIndexPage() throws Exception {
        // Extra path segments before simple/ (acme/dev) still get a 200 index page on the virtual.
        Answer scoped = program.get("pypi/pypi-virtual/acme/dev/simple/");
        assertEquals(200, scoped.status, scoped.text);
        assertTrue(scoped.text.contains("<title>Simple Index</title>"), scoped.text);
    }

    @Test
    void xmlRpcSearchFindsUploadedPackagesAndMergesTheRemoteResults() throws Exception {
        // The two uploads go to different repositories, so each repository's search can be checked
        // to leave out the other's project.
        upload("pypi-local", "greet-util-0.2.0.tar.gz", sdist("greet-util", "0.2.0", "Greeting helpers"),
                "greet-util", "0.2.0");
        upload("pypi-local2", "hello_talleto-1.0.0-py3-none-any.whl", wheel("hello_talleto", "1.0.0", "Says hello"),
                "hello_talleto", "1.0.0");
        // the summaries and names of the packages' own metadata are stored when they are indexed
        await("pypi/pypi-local/simple/", text -> text.contains("greet-util"));
        await("pypi/pypi-local2/simple/", text -> text.contains("hello-talleto"));
        // The upstream answer to POST /pypi/ is an XML-RPC array with one struct: greetings,
        // version 3.0, its summary and a _pypi_ordering of 0.
        upstream.hosted.put("POST /pypi/", ("<?xml version='1.0'?><methodResponse><params><param><value><array><data>"
                + "<value><struct><member><name>name</name><value><string>greetings</string></value></member>"
                + "<member><name>version</name><value><string>3.0</string></value></member>"
                + "<member><name>summary</name><value><string>Remote greetings</string></value></member>"
                + "<member><name>_pypi_ordering</name><value><int>0</int></value></member></struct></value>"
                + "</data></array></value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8));

        // The local search matches "greet" in pypi-local only. hello-talleto, stored in
        // pypi-local2, must not appear.
        String local = search("pypi-local", "greet");
        assertTrue(local.contains("<string>greet-util</string>") && local.contains("<string>Greeting helpers</string>"),
                local);
        assertFalse(local.contains("hello-talleto"), local);
        // pip search asks for the name or the summary
        assertTrue(search("pypi-local2", "hello").contains("<string>hello-talleto</string>"));
        // The virtual's answer combines its members: greet-util from pypi-local and greetings from
        // the remote's upstream.
        String merged = search("pypi-virtual", "greet");
        assertTrue(merged.contains("<string>greet-util</string>") && merged.contains("<string>greetings</string>"),
                merged);
        assertTrue(merged.indexOf("greet-util") < merged.indexOf("greetings"), "locals come first: " + merged);
    }

    @Test
    void aRemoteSearchThatFailsIsRetriedAtTheRegistrysRedirectElseAtItsUrl() throws Exception {
        // One XML-RPC result, greetings, served first at the upstream root and then at the moved
        // server's /new/.
        byte[] found = ("<?xml version='1.0'?><methodResponse><params><param><value><array><data><value><struct>"
                + "<member><name>name</name><value><string>greetings</string></value></member></struct></value>"
                + "</data></array></value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
        // not at <url>/pypi/ but at the URL itself
        upstream.hosted.put("POST /", found);
        // This test's upstream hosts nothing at POST /pypi/, so a match can only come from the
        // retry at POST /.
        assertTrue(search("pypi-remote", "greet").contains("<string>greetings</string>"));
        // a registry that moved answers where to
        try (UpstreamServer moved = new UpstreamServer(exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/new/");
            return exchange.getRequestURI().getPath();
        }, path -> 301)) {
            moved.hosted.put("/new/", found);
            // The registry URL is changed on the live remote descriptor, so the next search goes
            // to the moved server and must follow its Location to find the result.
            context.getBean(InternalRepositoryService.class).remoteRepoDescriptorByKey("pypi-remote").getPypi()
                    .setPyPIRegistryUrl(moved.url());
            assertTrue(search("pypi-remote", "greet").contains("<string>greetings</string>"));
        }
    }

    @Test
    void reindexRebuildsTheIndexFromTheStoredPackages() throws Exception {
        upload("pypi-local2", "greet-util-0.2.0.tar.gz", sdist("greet-util", "0.2.0", "Greeting helpers"),
                "greet-util", "0.2.0");
        await("pypi/pypi-local2/simple/", text -> text.contains("greet-util"));
        // Deleting the stored index file empties the simple page without touching the package
        // files.
        assertEquals(204, program.call("DELETE", "pypi-local2/.pypi/simple.html", null, "admin").status);
        assertFalse(program.get("pypi/pypi-local2/simple/").text.contains("greet-util"));
        // the index is metadata: it skips the trash
        assertFalse(new File(home, "data/trash/pypi-local2/.pypi/simple.html").exists());

        // Reindexing is for admins: deployer gets 403, admin gets 202. The rebuild then runs in
        // the background, hence the wait afterwards.
        assertEquals(403, program.call("POST", "pypi/reindex/pypi-local2", null, "deployer").status);
        assertEquals(202, program.call("POST", "pypi/reindex/pypi-local2", null, "admin").status);
        await("pypi/pypi-local2/simple/", text -> text.contains("greet-util"));
    }

    @Test
    void remotesTakeNoUploadsAndUnknownActionsAreRefused() throws Exception {
        // A remote refuses an upload with 400 and this exact message text.
        Answer remote = upload("pypi-remote", "greet-util-0.2.0.tar.gz", sdist("greet-util", "0.2.0", "x"),
                "greet-util", "0.2.0");
        assertEquals(400, remote.status);
        assertEquals("Uploading to a remote PyPI repository is not supported", remote.text);
        // An action other than file_upload, sent without a file (null content), is rejected with
        // 400 and a message starting "unknown action".
        Answer verify = program.send("POST", "pypi/pypi-local", form("verify", "greet-util", "0.2.0", null, null),
                "deployer", "Content-Type: multipart/form-data; boundary=" + BOUNDARY);
        assertEquals(400, verify.status);
        assertTrue(verify.text.startsWith("unknown action"), verify.text);
        // With a null user, the upload to pypi-local is refused with 403.
        assertEquals(403, upload(null, "pypi-local", "greet-util-0.2.0.tar.gz", sdist("greet-util", "0.2.0", "x"),
                "greet-util", "0.2.0").status);
    }

    @Test
    void theAddOnGivesThePackageMetadataAndThePanelsShowItAndTheSetup() throws Exception {
        upload("pypi-local", "hello_talleto-1.0.0-py3-none-any.whl", wheel("hello_talleto", "1.0.0", "Says hello"),
                "hello_talleto", "1.0.0");
        // indexed before the program closes
        await("pypi/pypi-local/simple/", text -> text.contains("hello-talleto"));
        org.talleto.repo.RepoPath wheelPath = RepoPathFactory.create("pypi-local",
                "hello_talleto/1.0.0/hello_talleto-1.0.0-py3-none-any.whl");
        PypiAddonImpl addon = context.getBean(PypiAddonImpl.class);
        // The name comes back normalized as hello-talleto. License, keywords, Requires-Python and
        // the two classifiers come from the wheel's METADATA. The space-separated "hello greeting"
        // is returned as "hello, greeting".
        PypiPkgMetadata metadata = addon.getPypiMetadata(wheelPath);
        assertEquals("hello-talleto", metadata.getPypiPkgInfo().getName());
        assertEquals("1.0.0", metadata.getPypiPkgInfo().getVersion());
        assertEquals("MIT", metadata.getPypiPkgInfo().getLicense());
        assertEquals("hello, greeting", metadata.getPypiPkgInfo().getKeywords());
        assertEquals(">=3.6", metadata.getRequiresPython());
        assertEquals(List.of("Programming Language :: Python :: 3", "License :: OSI Approved :: MIT License"),
                metadata.getCategories());
        assertTrue(addon.isPypiFile(wheelPath));
        // The index file under .pypi is stored in the repository but is not treated as a package
        // file.
        assertFalse(addon.isPypiFile(RepoPathFactory.create("pypi-local", ".pypi/simple.html")));

        // the package's view and the set-up snippets, rendered as the web UI shows them
        WicketTester tester = WicketRequest.tester(context);
        // The tester is destroyed in finally, so a failed assertion does not leave it open for the
        // config check below.
        try {
            tester.startComponentInPage(new PypiPackageInfoPanel("info", wheelPath));
            tester.assertLabel("info:generalBorder:name", "hello-talleto");
            tester.assertLabel("info:generalBorder:summary", "Says hello");
            tester.assertLabel("info:generalBorder:keywords", "hello, greeting");
            tester.assertContains("License :: OSI Approved :: MIT License");

            tester.startComponentInPage(new PypiDistributionManagementPanel("dist",
                    RepoPathFactory.create("pypi-local", "")));
            String setup = tester.getLastResponseAsString();
            assertTrue(setup.contains("index-url = http://localhost/context/api/pypi/pypi-local/simple\n"), setup);
            assertTrue(setup.contains("[pypi-local]\nrepository: http://localhost/context/api/pypi/pypi-local\n"), setup);
            assertTrue(setup.contains("upload -r pypi-local"), setup);
            // For the remote's cache repository, the snippet points at the remote's own
            // /api/pypi/pypi-remote/simple and has no pypirc part, since remotes take no uploads.
            tester.startComponentInPage(new PypiDistributionManagementPanel("dist",
                    RepoPathFactory.create("pypi-remote-cache", "")));
            String cache = tester.getLastResponseAsString();
            assertTrue(cache.contains("/api/pypi/pypi-remote/simple") && !cache.contains("pypirc"), cache);
        } finally {
            tester.destroy();
        }

        // The config section is built inside WicketRequest.run from the pypi-local descriptor. Its
        // label shows the pip URL, and the recalculate-index button is enabled here.
        WicketRequest.run(context, () -> {
            PypiSupportConfigSection section = new PypiSupportConfigSection(
                    new org.apache.wicket.markup.html.form.Form<Void>("form"),
                    context.getBean(InternalRepositoryService.class).localRepoDescriptorByKey("pypi-local"), false);
            assertEquals("To use this repository point 'pip' to: http://localhost/context/api/pypi/pypi-local/simple",
                    section.get("pypiRepoUrlLabel").getDefaultModelObject());
            assertTrue(section.get("recalculateIndex").isEnabled());
        });
    }

    /**
     * The upload used by most tests: deployer credentials.
     */
    private Answer upload(String repoKey, String filename, byte[] content, String name, String version)
            throws IOException {
        return upload("deployer", repoKey, filename, content, name, version);
    }

    /**
     * Posts twine's form to pypi/<repoKey>. The boundary in the header must be BOUNDARY, the one
     * form used to build the body.
     */
    private Answer upload(String user, String repoKey, String filename, byte[] content, String name, String version)
            throws IOException {
        return program.send("POST", "pypi/" + repoKey, form("file_upload", name, version, filename, content), user,
                "Content-Type: multipart/form-data; boundary=" + BOUNDARY);
    }

    /**
     * The form twine posts: the action, the protocol version, metadata fields and the distribution file.
     */
    private static byte[] form(String action, String name, String version, String filename, byte[] content)
            throws IOException {
        // The metadata fields come before the file part. The summary is always "uploaded <name>",
        // which is the value the index keeps when an archive's own metadata cannot be read.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        field(body, ":action", action);
        field(body, "protocol_version", "1");
        field(body, "metadata_version", "2.1");
        field(body, "name", name);
        field(body, "version", version);
        field(body, "summary", "uploaded " + name);
        field(body, "pyversion", "source");
        // A null content leaves out both digests and the file part, giving a metadata-only form,
        // as the verify check uses.
        if (content != null) {
            field(body, "md5_digest", DigestUtils.md5Hex(content));
            field(body, "sha256_digest", DigestUtils.sha256Hex(content));
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\""
                    + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(content);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, ending in two hyphens, ends the multipart body. Without it the
        // last part is not terminated.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static void field(ByteArrayOutputStream body, String name, String value) throws IOException {
        // One text part: delimiter, Content-Disposition with the field name, a blank line, then
        // the value and CRLF.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value
                + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The XML-RPC call of pip search: name or summary containing the term.
     */
    private String search(String repoKey, String term) throws IOException {
        // The struct asks for name or summary containing the term ("or" in the second param). The
        // term is put into the XML unescaped, so it must be plain text.
        String call = "<?xml version='1.0'?><methodCall><methodName>search</methodName><params><param><value><struct>"
                + "<member><name>name</name><value><array><data><value><string>" + term + "</string></value></data>"
                + "</array></value></member><member><name>summary</name><value><array><data><value><string>" + term
                + "</string></value></data></array></value></member></struct></value></param>"
                + "<param><value><string>or</string></value></param></params></methodCall>";
        // Sent without a user as text/xml. Any status other than 200 fails with the server's text
        // shown.
        Answer answer = program.call("POST", "pypi/" + repoKey, call, null, "Content-Type: text/xml");
        assertEquals(200, answer.status, answer.text);
        return answer.text;
    }

    /**
     * Polls the path up to 150 times, 100 ms apart (about 15 s), until it answers 200 and check
     * holds. The last text read is kept whatever the status, and the final assertion reruns check
     * on it, so a timeout fails with that page in the message.
     */
    private String await(String path, java.util.function.Predicate<String> check) throws Exception {
        // A one-element array, so the lambda can record the latest page.
        String[] text = {null};
        BooleanSupplier ready = () -> {
            try {
                Answer answer = program.get(path);
                text[0] = answer.text;
                return answer.status == 200 && check.test(answer.text);
            } catch (IOException e) {
                return false;
            }
        };
        for (int i = 0; i < 150 && !ready.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.test(text[0]), path + ": " + text[0]);
        return text[0];
    }

    /**
     * Core metadata for both kinds of archive: space-separated keywords, two Classifier lines,
     * Requires-Python >=3.6, then a blank line before the description body.
     */
    private static String metadata(String name, String version, String summary) {
        return "Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\nSummary: " + summary
                + "\nAuthor: Tester\nLicense: MIT\nKeywords: hello greeting\n"
                + "Classifier: Programming Language :: Python :: 3\nClassifier: License :: OSI Approved :: MIT License\n"
                + "Requires-Python: >=3.6\n\nThe long description.\n";
    }

    /**
     * A wheel: the module and its .dist-info/METADATA, with fixed entry times.
     */
    static byte[] wheel(String name, String version, String summary) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes)) {
            String distInfo = name + "-" + version + ".dist-info/";
            zipEntry(zip, name + "/__init__.py", "VALUE = 1\n");
            // The METADATA name uses hyphens (hello_talleto becomes hello-talleto), while the
            // module folder and the .dist-info folder keep the name as given.
            zipEntry(zip, distInfo + "METADATA", metadata(name.replace('_', '-'), version, summary));
            zipEntry(zip, distInfo + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n");
        }
        return bytes.toByteArray();
    }

    private static void zipEntry(ZipArchiveOutputStream zip, String path, String text) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(path);
        // An entry time of 0 makes the archive bytes depend only on the paths and contents given.
        entry.setTime(0);
        zip.putArchiveEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeArchiveEntry();
    }

    /**
     * A source distribution: <name>-<version>/PKG-INFO and setup.py in a .tar.gz, with fixed entry times.
     */
    static byte[] sdist(String name, String version, String summary) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            String folder = name + "-" + version + "/";
            TestArchives.entry(tar, folder + "PKG-INFO",
                    metadata(name, version, summary).replace("License: MIT", "License: Apache-2.0"));
            // setup.py sits beside PKG-INFO in the <name>-<version>/ folder, one level below the
            // root, which is the depth the metadata is read from.
            TestArchives.entry(tar, folder + "setup.py", "from setuptools import setup\nsetup(name='" + name + "')\n");
        }
        return bytes.toByteArray();
    }

}
