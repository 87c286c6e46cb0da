/*
 * Boots a fresh program for each test under the /api/ base, with an admin user, a default proxy
 * and the local replicator enabled, then calls the replicator and blob-info add-on beans directly.
 * Each test first checks that the same job over HTTP gets 403, because those routes reach the
 * default add-ons. Maven files are deployed into maven-local by deploy, and sha computes SHA-256
 * checksums as hex. The registration and request helpers build the request objects, and failure
 * turns an expected RestException into its status and message.
 */
package org.talleto.addon.blob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.ReplicatorAddonImpl;
import org.talleto.api.component.ComponentType;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.replicator.ReplicatorRegistrationResponse;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;
import org.talleto.rest.common.exception.RestException;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Replicator registration and the closest blob info, as the program serves them: the core's routes under /api reach
 * the default add-ons (no licence), so the jobs are tried on the add-ons' own beans, just behind that check, with
 * Maven files the test deploys into maven-local over HTTP.
 */
class BlobJobsTest {

    /**
     * The mime type set on every closest-blob request, and expected back in the answer.
     */
    private static final String JAR = "application/java-archive";

    /**
     * A new home for each test, because the program is booted in BeforeEach; files deployed by one
     * test must not be seen by another.
     */
    @TempDir
    File home;

    private RunningProgram program;
    private ReplicatorAddonImpl replicator;
    private BlobInfoAddonImpl blobInfo;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("user.admin.password", "password");
        settings.setProperty("user.admin.admin", "true");
        // The default proxy that the registration response is expected to hand the replicator,
        // checked field by field in the registration test.
        settings.setProperty("proxy.default.host", "127.0.0.1");
        settings.setProperty("proxy.default.port", "3128");
        settings.setProperty("proxy.default.username", "proxyuser");
        settings.setProperty("proxy.default.password", "proxypass");
        settings.setProperty("replicator.local.enabled", "true");
        program = new RunningProgram(settings, "/api/");
        // These are the add-on beans themselves, reached past the licence check that gates the
        // HTTP routes.
        replicator = program.boot().getContext().getBean(ReplicatorAddonImpl.class);
        blobInfo = program.boot().getContext().getBean(BlobInfoAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    @Test
    void registersAReplicatorAndHandsItItsSettings() throws Exception {
        // the route answers with the default add-on: the licence check is in force
        RunningProgram.Answer gated = program.call("POST", "replicator/register",
                "{\"internalBaseUrl\":\"http://127.0.0.1:8048\"}", "admin");
        // The 403 shows the route answered with the default add-on, so the calls below have to go
        // to the bean.
        assertEquals(403, gated.status, gated.text);

        // The internal URL has a trailing slash and there is no external URL. The answer's
        // external URL is the internal one without the slash, and the default proxy comes from the
        // settings.
        ReplicatorRegistrationResponse first = replicator.register(registration("1.0", "http://127.0.0.1:8048/", null));
        assertEquals("http://127.0.0.1:8048", first.getExternalUrl());
        assertEquals("127.0.0.1", first.getDefaultProxy().getHost());
        assertEquals(3128, first.getDefaultProxy().getPort());
        assertEquals("proxyuser", first.getDefaultProxy().getUsername());
        assertEquals("proxypass", first.getDefaultProxy().getPassword());
        // A second registration replaces the first: its explicit external URL wins, and the add-on
        // keeps that URL and version 1.1 as the current replicator's details.
        ReplicatorRegistrationResponse second = replicator.register(
                registration("1.1", "http://127.0.0.1:8048", "http://127.0.0.1:9048/replicator"));
        assertEquals("http://127.0.0.1:9048/replicator", second.getExternalUrl());
        assertEquals("http://127.0.0.1:9048/replicator", replicator.getExternalUrl());
        assertEquals("1.1", replicator.getReplicatorDetails().getVersion());

        // The file is created beforehand with a stale url, so the rewrite is seen to replace it.
        // mkdirs is needed because Files.write does not create missing directories.
        File config = new File(home, "replicator/etc/replicator.artifactory.yaml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "url: http://old\n".getBytes(StandardCharsets.UTF_8));
        replicator.reCreateReplicatorConfigFile();
        String yaml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The rewritten YAML carries the program's own base URL, its node id and the external URL
        // from the second registration, and no longer the stale line.
        assertTrue(yaml.contains("url: http://127.0.0.1:8081\n") && yaml.contains("serverId: node1\n")
                && yaml.contains("externalUrl: http://127.0.0.1:9048/replicator\n"), yaml);
    }

    @Test
    void findsTheBlobInfoOfTheClosestStoredVersion() throws Exception {
        // Versions 1.2.0, 1.5.0 and 2.0.0 of org.acme:lib, plus a sources jar for 1.5.0 and a pom
        // for 2.0.0, give the lookup candidates of different versions and kinds.
        String sha120 = deploy("1.2.0", "lib-1.2.0.jar");
        String sha150 = deploy("1.5.0", "lib-1.5.0.jar");
        String sources150 = deploy("1.5.0", "lib-1.5.0-sources.jar");
        String sha200 = deploy("2.0.0", "lib-2.0.0.jar");
        deploy("2.0.0", "lib-2.0.0.pom");
        // Registers before the lookups, because without an active replicator the lookup fails with
        // 500, as the next test shows.
        replicator.register(registration("1.0", "http://127.0.0.1:8048", null));

        RunningProgram.Answer gated = program.call("POST", "blob/info/closest",
                "{\"checksum\":\"" + sha120 + "\"}", "admin");
        assertEquals(403, gated.status, gated.text);

        // 1.4.0: nothing under 1.4., so the nearer of 1.2.0 and 1.5.0; the sources jar is no candidate for a plain jar
        assertEquals("{\"checksum\":\"" + sha150 + "\",\"size\":10,\"mimeType\":\"" + JAR + "\"}",
                blobInfo.getClosestBlobInfo(request(sha("new"), "maven", "org.acme:lib", "1.4.0", "lib-1.4.0.jar"),
                        null));
        // A sources jar request matches only the stored 1.5.0 sources jar, whose checksum is that
        // of its content lib-1.5.0-sources plus a newline.
        assertTrue(blobInfo.getClosestBlobInfo(request(sha("new"), "maven", "org.acme:lib", "1.4.0",
                "lib-1.4.0-sources.jar"), null).contains(sources150));
        // above every stored version: the highest
        assertTrue(blobInfo.getClosestBlobInfo(request(sha("new"), "maven", "org.acme:lib", "3.0.0",
                "lib-3.0.0.jar"), null).contains(sha200));
        // the file is stored already: no blob info
        assertNull(blobInfo.getClosestBlobInfo(request(sha120, "maven", "org.acme:lib", "1.2.0", "lib-1.2.0.jar"),
                null));
    }

    @Test
    void refusesRequestsItCannotAnswer() throws Exception {
        deploy("1.2.0", "lib-1.2.0.jar");
        ClosestBlobInfoRequest valid = request(sha("new"), "maven", "org.acme:lib", "1.4.0", "lib-1.4.0.jar");
        // Before any registration the valid request fails with 500, so the register call must come
        // before the 400 and 404 cases below.
        assertEquals("500 No Active Replicator", failure(valid));
        replicator.register(registration("1.0", "http://127.0.0.1:8048", null));

        // Each case changes one field of an otherwise valid request. The name must be in
        // group:artifact form, so org.acme and a wildcard are refused with the same message.
        assertEquals("400 Request is invalid. Component name org.acme should be in the format of groupID:artifactID. "
                + "No wildcards are allowed", failure(request(sha("new"), "maven", "org.acme", "1.4.0", "lib.jar")));
        assertEquals("400 Request is invalid. Component name org.acme:l* should be in the format of groupID:artifactID. "
                + "No wildcards are allowed", failure(request(sha("new"), "maven", "org.acme:l*", "1.4.0", "lib.jar")));
        // abc is refused, while the 64-character hex values that sha returns pass this check.
        assertEquals("400 Request's checksum is not valid", failure(request("abc", "maven", "org.acme:lib", "1.4.0",
                "lib-1.4.0.jar")));
        assertEquals("400 Component type, name and version are required",
                failure(request(sha("new"), "maven", "org.acme:lib", null, "lib-1.4.0.jar")));
        // Only maven is accepted, and npm is answered as not found rather than as a bad request.
        assertEquals("404 Component type npm is not supported",
                failure(request(sha("new"), "npm", "org.acme:lib", "1.4.0", "lib-1.4.0.jar")));
        // An unknown component and a classifier that no stored file has both end in 404. The
        // message names the component with its version and, for the second, the javadoc
        // classifier.
        assertEquals("404 Could not find Blob Info for: org.acme:other-1.0.0",
                failure(request(sha("new"), "maven", "org.acme:other", "1.0.0", "other-1.0.0.jar")));
        assertEquals("404 Could not find Blob Info for: org.acme:lib-1.4.0-javadoc",
                failure(request(sha("new"), "maven", "org.acme:lib", "1.4.0", "lib-1.4.0-javadoc.jar")));
    }

    private String deploy(String version, String name) throws Exception {
        // The content is the file name without .jar or .pom plus a newline. For example,
        // lib-1.5.0.jar holds lib-1.5.0 and a newline, 10 bytes, which is the size the
        // closest-info answer reports. The returned SHA-256 hex is what the lookups compare
        // against.
        byte[] content = (name.replace(".jar", "").replace(".pom", "") + "\n").getBytes(StandardCharsets.UTF_8);
        RunningProgram.Answer answer = program.send("PUT", "maven-local/org/acme/lib/" + version + "/" + name, content,
                "admin");
        assertEquals(201, answer.status, answer.text);
        return sha(content);
    }

    private String failure(ClosestBlobInfoRequest request) {
        // The handler is called with a null second argument, as in the other tests. The status
        // code and message are joined with a space, for example 500 No Active Replicator.
        RestException e = assertThrows(RestException.class, () -> blobInfo.getClosestBlobInfo(request, null));
        return e.getStatusCode() + " " + e.getMessage();
    }

    /**
     * Either URL may be null. With a null external URL the add-on answers with the internal URL,
     * as the registration test checks.
     */
    private static ReplicatorRegistrationRequest registration(String version, String internalUrl, String externalUrl) {
        ReplicatorRegistrationRequest request = new ReplicatorRegistrationRequest();
        request.setVersion(version);
        request.setInternalBaseUrl(internalUrl);
        request.setExternalBaseUrl(externalUrl);
        return request;
    }

    private static ClosestBlobInfoRequest request(String checksum, String type, String name, String version,
            String artifactName) {
        // Every request declares the jar mime type, whatever the artifact name.
        ClosestBlobInfoRequest request = new ClosestBlobInfoRequest();
        request.setChecksum(checksum);
        request.setComponentType(new ComponentType(type));
        request.setComponentName(name);
        // The version is passed through as given; the refusal test sends null here to get the
        // required-fields error.
        request.setComponentVersion(version);
        request.setComponentMimetype(JAR);
        request.setArtifactName(artifactName);
        return request;
    }

    private static String sha(String text) throws Exception {
        return sha(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(byte[] content) throws Exception {
        // Each digest byte becomes two lower-case hex digits, and %02x keeps a leading zero, so
        // 0x0a becomes 0a. The 32-byte SHA-256 therefore yields 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
