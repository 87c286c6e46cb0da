package org.jalrenor.repomd.npm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.npm.cache.NpmMetadataCache;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageSlimMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.NpmSubResource;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The npm registry requests of a local repository, as the npm client sends them, through the sub-resource, the local
 * handler, the extractor and the package indexer.
 */
class NpmLocalRepoTest {

    private final InMemoryNpmRepo repo = new InMemoryNpmRepo();
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body = new byte[0];

    private NpmSubResource resource() {
        NpmRequestContext context = new NpmRequestContext();
        context.httpRequest = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getInputStream")) {
                        return servletStream(body);
                    }
                    return method.getName().equals("getHeader") ? headers.get((String) args[0]) : null;
                });
        context.httpHeaders = httpHeaders();
        return new NpmSubResource(repo, new NpmLocalRepoHandler(), context);
    }

    private static ServletInputStream servletStream(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
    }

    static byte[] tgz(String packageJson) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            byte[] json = packageJson.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("package/package.json");
            entry.setModTime(0);
            entry.setSize(json.length);
            tar.putArchiveEntry(entry);
            tar.write(json);
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    /**
     * What "npm publish" sends: the version's package.json, its dist-tag and the tarball as attachment.
     */
    private Response publish(String name, String version, String tag, String extra) throws IOException {
        String packageJson = "{\"name\":\"" + name + "\",\"version\":\"" + version + "\"" + extra + "}";
        String fileName = name + "-" + version + ".tgz";
        body = ("{\"_id\":\"" + name + "\",\"name\":\"" + name + "\",\"dist-tags\":{\"" + tag + "\":\"" + version
                + "\"},\"versions\":{\"" + version + "\":" + packageJson + "},\"_attachments\":{\"" + fileName
                + "\":{\"content_type\":\"application/octet-stream\",\"data\":\""
                + Base64.getEncoder().encodeToString(tgz(packageJson)) + "\"}}}").getBytes(StandardCharsets.UTF_8);
        return resource().putOrUpdatePackage(name);
    }

    private static String write(Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void publishThenGetPackageMetadata() throws IOException {
        assertEquals(200, resource().repoInfo().getStatus());
        assertEquals(201, publish("foo", "1.0.0", "latest", ",\"license\":\"MIT\"").getStatus());
        assertTrue(repo.files.containsKey("foo/-/foo-1.0.0.tgz"));
        repo.index("foo", "1.0.0", false);
        assertEquals(Set.of("foo"), repo.getAttributes("foo/-/foo-1.0.0.tgz", "npm.name"));
        assertEquals(Set.of("MIT"), repo.getAttributes("foo/-/foo-1.0.0.tgz", "licenses"));

        Response response = resource().packageInfo("foo");
        assertEquals(200, response.getStatus());
        NpmPackageMetadata metadata = (NpmPackageMetadata) response.getEntity();
        assertEquals("1.0.0", metadata.distTags.getMap().get("latest"));
        assertEquals("http://127.0.0.1:8081/api/npm/npm-local/foo/-/foo-1.0.0.tgz",
                metadata.getVersions().map.get("1.0.0").dist.tarball);
        String etag = (String) response.getHeaders().getFirst("ETag");
        assertEquals(repo.artifact(".npm/foo/package.json").getSha1(), etag);

        headers.put("If-None-Match", etag);
        assertEquals(304, resource().packageInfo("foo").getStatus());
        headers.clear();
        headers.put("referer", "install foo");
        assertTrue(resource().packageInfo("foo").getEntity() instanceof NpmPackageSlimMetadata);
        assertEquals(404, resource().packageInfo("bar").getStatus());
    }

    @Test
    void versionMetadataAndTarballDownload() throws IOException {
        publish("foo", "1.0.0", "latest", "");
        repo.index("foo", "1.0.0", false);

        NpmMetadata version = (NpmMetadata) resource().packageVersion("foo", "1.0.0").getEntity();
        assertEquals("foo@1.0.0", version.id);
        assertEquals("1.0.0", ((NpmMetadata) resource().latestPackage("foo").getEntity()).version);
        assertEquals(404, resource().packageVersion("foo", "9.9.9").getStatus());

        Response download = resource().download("foo/-/foo-1.0.0");
        assertArrayEquals(repo.files.get("foo/-/foo-1.0.0.tgz"), (byte[]) download.getEntity());
        assertEquals(404, resource().download("foo/-/foo-2.0.0").getStatus());
        assertEquals(200, resource().updatePackage("foo", "1-0").getStatus());
    }

    @Test
    void distTagsAreKeptOnArtifactsAndPackageMetadata() throws IOException {
        publish("foo", "1.0.0", "latest", "");
        repo.index("foo", "1.0.0", false);
        publish("foo", "2.0.0-beta.1", "beta", "");
        assertEquals(Set.of("beta"), repo.getAttributes("foo/-/foo-2.0.0-beta.1.tgz", "npm.disttag"));
        repo.index("foo", "2.0.0-beta.1", false);
        assertEquals(Map.of("latest", "1.0.0", "beta", "2.0.0-beta.1"), tags());

        body = "\"1.0.0\"".getBytes(StandardCharsets.UTF_8);
        assertEquals(201, resource().attachTag("foo", "stable").getStatus());
        assertEquals("1.0.0", tags().get("stable"));

        assertEquals(200, resource().detachTag("foo", "beta").getStatus());
        assertEquals(Map.of("latest", "1.0.0", "stable", "1.0.0"), tags());
        assertEquals(Set.of(), repo.getAttributes("foo/-/foo-2.0.0-beta.1.tgz", "npm.disttag"));
    }

    private Map<String, String> tags() {
        return ((NpmPackageMetadata.DistTags) resource().getTags("foo").getEntity()).getMap();
    }

    @Test
    void unpublishVersionThenPackage() throws IOException {
        publish("foo", "1.0.0", "latest", "");
        repo.index("foo", "1.0.0", false);
        publish("foo", "1.1.0", "latest", "");
        repo.index("foo", "1.1.0", false);

        assertEquals(200, resource().deleteVersion("foo", "foo-1.1.0.tgz", "1-0").getStatus());
        assertFalse(repo.exists("foo/-/foo-1.1.0.tgz"));
        repo.index("foo", "1.1.0", true);
        assertFalse(repo.exists(".npm/foo/foo-1.1.0.json"));
        assertEquals(Set.of("1.0.0"), ((NpmPackageMetadata) resource().packageInfo("foo").getEntity())
                .getVersions().map.keySet());

        assertEquals(200, resource().deletePackage("foo", "1-0").getStatus());
        assertFalse(repo.exists("foo"));
        repo.index("foo", "1.0.0", true);
        assertEquals(404, resource().packageInfo("foo").getStatus());
    }

    @Test
    void searchFindsPublishedPackagesInBothFormats() throws IOException {
        publish("foo", "1.0.0", "latest", ",\"description\":\"Fast JSON parser\",\"keywords\":\"json, parse\"");
        repo.index("foo", "1.0.0", false);
        publish("bar", "1.0.0", "latest", ",\"description\":\"Other\"");
        repo.index("bar", "1.0.0", false);
        assertEquals(Set.of("[\"json\",\"parse\"]"), repo.getAttributes("foo/-/foo-1.0.0.tgz", "npm.keywords"));

        String found = write(resource().searchRemote("pars", null, null, null, null));
        assertTrue(found.contains("\"name\" : \"foo\"") || found.contains("\"name\":\"foo\""), found);
        assertFalse(found.contains("bar"), found);

        headers.put("referer", "search json");
        String all = write(resource().search(httpHeaders()));
        assertTrue(all.contains("foo") && !all.contains("bar"), all);
    }

    private HttpHeaders httpHeaders() {
        return (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpHeaders.class},
                (proxy, method, args) -> headers.containsKey((String) args[0]) ? List.of(headers.get((String) args[0]))
                        : null);
    }

    @Test
    void publishMistakesAreRefused() throws IOException {
        body = "{\"name\":\"foo\",\"versions\":{\"1.0.0\":{\"name\":\"foo\",\"version\":\"1.0.0\"}}}"
                .getBytes(StandardCharsets.UTF_8);
        Response unknown = resource().putOrUpdatePackage("foo");
        assertEquals(400, unknown.getStatus());
        assertTrue(((String) unknown.getEntity()).contains("Unknown npm put/update request"));
        body = "not json".getBytes(StandardCharsets.UTF_8);
        assertEquals(400, resource().putOrUpdatePackage("foo").getStatus());

        assertEquals(400, publish("..", "1.0.0", "latest", "").getStatus());
        assertEquals(201, publish("foo", "1.0.0", "latest", "").getStatus());
        Response again = publish("foo", "1.0.0", "latest", "");
        assertEquals(403, again.getStatus());
        assertTrue(((String) again.getEntity()).contains("cannot modify pre-existing version: 1.0.0"));
    }

    @Test
    void extractorCleansTheVersionAndAnswersFromTheMetadataCache() throws IOException {
        Map<String, NpmMetadata> cached = new HashMap<>();
        repo.metadataCache = new NpmMetadataCache() {
            public NpmMetadata get(Artifact artifact) {
                return cached.get(artifact.getPath());
            }

            public void put(Artifact artifact, NpmMetadata metadata) {
                cached.put(artifact.getPath(), metadata);
            }

            public void remove(String artifactPath) {
                cached.remove(artifactPath);
            }
        };
        String path = "foo/-/foo-1.0.0beta.tgz";
        repo.upload(new UploadContext(path).content(new ByteArrayInputStream(
                tgz("{\"name\":\"foo\",\"version\":\"1.0.0beta+7\"}"))));
        NpmMetadata first = new NpmMetadataExtractor().extract(repo, repo.artifact(path));
        assertEquals("1.0.0-beta", first.version);
        assertTrue(repo.exists(".npm/foo/foo-1.0.0-beta.json"));
        assertEquals(Set.of("1.0.0-beta"), repo.getAttributes(path, "npm.version"));

        repo.files.put(path, "no longer a tarball".getBytes(StandardCharsets.UTF_8));
        assertSame(first, new NpmMetadataExtractor().extract(repo, repo.artifact(path)));
    }

    @Test
    void invalidVersionIsNotIndexedAndUnreadableVersionsAreHidden() throws IOException {
        publish("foo", "not-a-version", "latest", "");
        repo.index("foo", "not-a-version", false);
        assertFalse(repo.exists(".npm/foo/package.json"));
        assertEquals(404, resource().packageInfo("foo").getStatus());

        publish("foo", "1.0.0", "latest", "");
        repo.index("foo", "1.0.0", false);
        repo.unreadable.add("foo/-/foo-1.0.0.tgz");
        Response forbidden = resource().packageInfo("foo");
        assertEquals(403, forbidden.getStatus());
        assertEquals(403, resource().packageVersion("foo", "1.0.0").getStatus());
    }
}
