package org.talleto.addon.bower;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.ws.rs.Path;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.ThreadContext;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.mock.MockWebResponse;
import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.bower.web.BowerInfoPanel;
import org.talleto.addon.bower.web.config.BowerSupportConfigSection;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.webapp.servlet.AccessFilter;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bower jobs as the program serves them: the context built as the start builds it, its JAX-RS resources served
 * over HTTP on 127.0.0.1, and a Git host with a Bower registry that the test serves on 127.0.0.1.
 */
class BowerJobsTest {

    private static final String TAG_COMMIT = "3333333333333333333333333333333333333333";
    private static final String MASTER = "1111111111111111111111111111111111111111";

    @TempDir
    File home;

    private final Map<String, byte[]> hosted = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer gitHost;
    private ArtifactoryApplicationContext context;
    private Server server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        hosted.put("/org1/repo1.git/info/refs?service=git-upload-pack", (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(MASTER + " refs/heads/master\n") + pkt(TAG_COMMIT + " refs/tags/v1.0\n") + "0000")
                .getBytes(StandardCharsets.UTF_8));
        hosted.put("/org1/repo1/archive/v1.0.tar.gz", bowerPackage("repo1", "1.0.0", "{}"));
        hosted.put("/registry/packages/jquery",
                "{\"name\":\"jquery\",\"url\":\"https://github.com/jquery/jquery-dist.git\"}".getBytes(StandardCharsets.UTF_8));
        hosted.put("/registry/packages/search/jq",
                "[{\"name\":\"jquery\",\"url\":\"git://github.com/jquery/jquery-dist.git\"}]".getBytes(StandardCharsets.UTF_8));
        gitHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String hostUrl = "http://127.0.0.1:" + gitHost.getAddress().getPort();
        hosted.put("/org1/app1.git/info/refs?service=git-upload-pack", (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(TAG_COMMIT + " refs/tags/v2.0\n") + "0000").getBytes(StandardCharsets.UTF_8));
        hosted.put("/org1/app1/archive/v2.0.tar.gz",
                bowerPackage("app1", "2.0.0", "{\"dep1\":\"" + hostUrl + "/files/dep1.tar.gz\"}"));
        hosted.put("/files/dep1.tar.gz", bowerPackage("dep1", "0.1.0", "{}"));
        gitHost.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            hits.computeIfAbsent(uri, u -> new AtomicInteger()).incrementAndGet();
            byte[] body = hosted.get(uri);
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        gitHost.start();

        Properties settings = new Properties();
        settings.setProperty("user.admin.password", "password");
        settings.setProperty("user.admin.admin", "true");
        settings.setProperty("repo.bower-local.type", "local");
        settings.setProperty("repo.bower-local.packageType", "bower");
        settings.setProperty("repo.bower-remote.type", "remote");
        settings.setProperty("repo.bower-remote.packageType", "bower");
        settings.setProperty("repo.bower-remote.url", hostUrl);
        settings.setProperty("repo.bower-remote.vcs.git.provider", "GITHUB");
        settings.setProperty("repo.bower-remote.bower.registryUrl", hostUrl + "/registry");
        settings.setProperty("repo.bower.type", "virtual");
        settings.setProperty("repo.bower.packageType", "bower");
        settings.setProperty("repo.bower.repositories", "bower-local,bower-remote");
        settings.setProperty("repo.bower.externalDependencies.enabled", "true");
        settings.setProperty("repo.bower.externalDependencies.remoteRepo", "bower-remote");
        settings.setProperty("repo.generic-local.type", "local");
        context = new ArtifactoryApplicationContext(new ArtifactoryHome(home, settings), "org.talleto", "org.jalrenor");

        ResourceConfig resources = new ResourceConfig();
        context.getBeansWithAnnotation(Path.class).values().forEach(resources::register);
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new AccessFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new ServletContainer(resources)), "/*");
        server.setHandler(handler);
        server.start();
        base = "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0])
                .getLocalPort() + "/bower/";
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        context.close();
        gitHost.stop(0);
    }

    @Test
    void installsATagFromGitThroughTheRemote() throws Exception {
        Answer tarball = call("GET", "bower-remote/binaries/org1/repo1/v1.0", null);
        assertEquals(200, tarball.status);
        assertArrayEquals(hosted.get("/org1/repo1/archive/v1.0.tar.gz"), tarball.bytes);
        assertNotNull(tarball.etag);
        assertEquals(304, call("GET", "bower-remote/binaries/org1/repo1/v1.0", null, null, tarball.etag).status);
        Answer missing = call("GET", "bower-remote/binaries/org1/repo1/v9.9", null);
        assertEquals(404, missing.status);
        assertTrue(missing.body().contains("v9.9") && missing.body().contains("v1.0")
                && missing.body().contains("master"), missing.body());
    }

    @Test
    void installsAndListsRefsThroughTheVirtual() throws Exception {
        Answer refs = call("GET", "bower/refs/org1/repo1", null);
        assertEquals(200, refs.status);
        assertTrue(refs.body().contains(TAG_COMMIT + " refs/tags/v1.0"), refs.body());
        Answer tarball = call("GET", "bower/binaries/org1/repo1/v1.0", null);
        assertEquals(200, tarball.status);
        assertArrayEquals(hosted.get("/org1/repo1/archive/v1.0.tar.gz"), tarball.bytes);
    }

    @Test
    void rewritesExternalDependenciesOfPackagesServedByTheVirtual() throws Exception {
        Answer app = call("GET", "bower/binaries/org1/app1/v2.0", null);
        assertEquals(200, app.status);
        String bowerJson = bowerJson(app.bytes);
        assertTrue(bowerJson.contains("\"dep1\" : \"$$$art-external$$$-dep1-dep1.tar.gz\""), bowerJson);
        Answer dependency = call("GET", "bower/binaries/org1/dep1/%24%24%24art-external%24%24%24-dep1-dep1.tar.gz", null);
        assertEquals(200, dependency.status);
        assertArrayEquals(hosted.get("/files/dep1.tar.gz"), dependency.bytes);
    }

    @Test
    void looksUpAPackageOnceAndPointsItAtThisServer() throws Exception {
        Answer info = call("GET", "bower-remote/packages/jquery", null);
        assertEquals(200, info.status);
        assertTrue(info.body().contains("\"url\":\"art://jquery/jquery-dist\""), info.body());
        assertEquals(info.body(), call("GET", "bower-remote/packages/jquery", null).body());
        assertEquals(1, hits.get("/registry/packages/jquery").get());
        assertEquals(404, call("GET", "bower-remote/packages/nothing", null).status);
    }

    @Test
    void searchesTheRegistry() throws Exception {
        Answer found = call("GET", "bower-remote/packages/search/jq", null);
        assertEquals(200, found.status);
        assertTrue(found.body().contains("art://jquery/jquery-dist"), found.body());
    }

    @Test
    void registersANameWithAnnotatePermissionOnly() throws Exception {
        String form = "name=repo1&url=https://github.com/org1/repo1.git";
        Answer anonymous = call("POST", "bower-remote/packages", form);
        assertEquals(404, anonymous.status);
        assertTrue(anonymous.body().contains("annotate permission"), anonymous.body());
        assertEquals(201, call("POST", "bower-remote/packages", form, "admin:password").status);
        assertTrue(call("GET", "bower-remote/packages/repo1", null).body().contains("art://org1/repo1"));
    }

    @Test
    void indexesLocalPackagesAndServesThemFirst() throws Exception {
        store("bower-local", "pkgs/mylib-2.0.0.tar.gz", bowerPackage("mylib", "2.0.0", "{}"));
        // the reindex behind the licence check: the add-on bean itself
        context.getBean(BowerAddonImpl.class).requestAsyncReindexBowerPackages("bower-local");
        PropertiesService properties = context.getBean(PropertiesService.class);
        for (int i = 0; i < 100 && properties.getProperties(
                RepoPathFactory.create("bower-local", "pkgs/mylib-2.0.0.tar.gz")).getFirst("bower.version") == null; i++) {
            Thread.sleep(50);
        }
        org.talleto.md.Properties indexed = properties.getProperties(
                RepoPathFactory.create("bower-local", "pkgs/mylib-2.0.0.tar.gz"));
        assertEquals("mylib", indexed.getFirst("bower.name"));
        assertEquals("2.0.0", indexed.getFirst("bower.version"));

        Answer info = call("GET", "bower/packages/mylib", null);
        assertTrue(info.body().contains("\"url\":\"art://bower-local/mylib\""), info.body());
        // the info URL art://bower-local/mylib resolved as Git coordinates: versions are the tags
        Answer install = call("GET", "bower/binaries/bower-local/mylib/2.0.0", null);
        assertEquals(200, install.status);
        assertArrayEquals(bowerPackage("mylib", "2.0.0", "{}"), install.bytes);
        Answer download = call("GET", "bower/download/pkgs/mylib-2.0.0.tar.gz", null);
        assertEquals(200, download.status);
        assertArrayEquals(bowerPackage("mylib", "2.0.0", "{}"), download.bytes);
    }

    @Test
    void reindexNeedsManageAndABowerRepository() throws Exception {
        assertEquals(401, call("POST", "bower-local/reindex", "").status);
        assertEquals(202, call("POST", "bower-local/reindex", "", "admin:password").status);
        Answer generic = call("POST", "generic-local/reindex", "", "admin:password");
        assertEquals(400, generic.status);
        assertEquals(404, call("POST", "no-such-repo/reindex", "", "admin:password").status);
    }

    @Test
    void showsPackageMetadata() throws Exception {
        store("bower-local", "ui/widget-0.1.0.tar.gz", bowerPackage("widget", "0.1.0",
                "{\"jquery\":\"~2.1\"}"));
        BowerMetadataInfo info = context.getBean(BowerAddonImpl.class)
                .getBowerMetadata(RepoPathFactory.create("bower-local", "ui/widget-0.1.0.tar.gz"));
        assertEquals("widget", info.getBowerPkgInfo().getName());
        assertEquals("0.1.0", info.getBowerPkgInfo().getVersion());
        assertEquals("https://github.com/org1/widget", info.getBowerPkgInfo().getRepository());
        assertEquals(new BowerDependencies("jquery", "~2.1"), info.getBowerDependencies().get(0));

        // the package's info panel and the repository's Bower section, built as the web UI builds them
        inWicketRequest(() -> {
            BowerInfoPanel panel = new BowerInfoPanel("bower", context.getBean(InternalRepositoryService.class)
                    .getFileInfo(RepoPathFactory.create("bower-local", "ui/widget-0.1.0.tar.gz")));
            assertEquals("widget", panel.get("generalBorder:bowerName").getDefaultModelObject());
            assertEquals(1, ((DataTable<?>) panel.get("dependenciesBorder:dependenciesTable")).getRowCount());
            RepoDescriptor local = context.getBean(InternalRepositoryService.class).repoDescriptorByKey("bower-local");
            BowerSupportConfigSection section = new BowerSupportConfigSection(new Form<Void>("form"), local, false);
            String url = section.get("bowerRepoUrlLabel").getDefaultModelObjectAsString();
            assertTrue(url.startsWith("Bower registry URL for this repository: http://")
                    && url.endsWith("/api/bower/bower-local"), url);
            assertTrue(section.get("reindexPackages").isEnabled());
            assertFalse(new BowerSupportConfigSection(new Form<Void>("form"), local, true).get("reindexPackages")
                    .isEnabled());
        });
    }

    /**
     * Runs the code in a Wicket request on this thread, as the web UI would (Spring beans injected).
     */
    private void inWicketRequest(Runnable code) {
        MockApplication app = new MockApplication();
        app.setName("bower-ui");
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        MockServletContext servletContext = new MockServletContext(app, null);
        app.setServletContext(servletContext);
        ThreadContext.setApplication(app);
        try {
            app.initApplication();
            MockHttpServletRequest request = new MockHttpServletRequest(app, new MockHttpSession(servletContext),
                    servletContext);
            ThreadContext.setRequestCycle(app.createRequestCycle(new ServletWebRequest(request, ""),
                    new MockWebResponse()));
            code.run();
        } finally {
            app.internalDestroy();
            ThreadContext.detach();
        }
    }

    private void store(String repoKey, String path, byte[] content) throws IOException {
        context.getBean(InternalRepositoryService.class).localOrCachedRepositoryByKey(repoKey)
                .store(path, new java.io.ByteArrayInputStream(content), null);
    }

    private Answer call(String method, String path, String form) throws IOException {
        return call(method, path, form, null);
    }

    private Answer call(String method, String path, String form, String credentials) throws IOException {
        return call(method, path, form, credentials, null);
    }

    private Answer call(String method, String path, String form, String credentials, String ifNoneMatch)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (ifNoneMatch != null) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        if (credentials != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Answer(status, in == null ? new byte[0] : in.readAllBytes(), connection.getHeaderField("ETag"));
    }

    /**
     * A tar.gz with package/bower.json, as Git hosts and Bower clients make them.
     */
    private static byte[] bowerPackage(String name, String version, String dependencies) throws IOException {
        byte[] json = ("{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"dependencies\":" + dependencies
                + ",\"repository\":\"git@github.com:org1/" + name + ".git\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry(name + "/bower.json");
            entry.setModTime(0);
            entry.setSize(json.length);
            tar.putArchiveEntry(entry);
            tar.write(json);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    private static String bowerJson(byte[] tarGz) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new java.io.ByteArrayInputStream(tarGz)))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (entry.getName().endsWith("bower.json")) {
                    return new String(tar.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String pkt(String line) {
        return String.format("%04x", line.length() + 4) + line;
    }

    private static final class Answer {
        final int status;
        final byte[] bytes;
        final String etag;

        Answer(int status, byte[] bytes, String etag) {
            this.status = status;
            this.bytes = bytes;
            this.etag = etag;
        }

        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
