/*
 * Runs the Vagrant routes end to end against a RunningProgram built for each test in its own
 * temporary home. Boxes go in as PUTs whose matrix parameters deploy assembles. The answers come
 * back through metadata as parsed JSON, and versions and version pick the version list, or one
 * entry of it, out of that JSON. box builds a small gzip tar in memory whose Vagrantfile names the
 * version, so boxes of different versions have different bytes and a download can be compared byte
 * for byte with what was deployed. Because home and program are new for each test, nothing
 * deployed or issued in one test is seen by another.
 */
package org.talleto.addon.vagrant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.security.access.AccessService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Vagrant jobs as the program serves them: boxes deployed to a Vagrant local with the box_name,
 * box_version and box_provider matrix parameters, their metadata at /api/vagrant/<repo>/<box name> and downloads
 * at the URLs it gives, and the token that /api/vagrant/auth hands out for the client's access_token parameter.
 * No licence check stands in the way of these routes.
 */
class VagrantJobsTest {

    /**
     * Header line that program.send gets for every box PUT, so each box is sent as raw octets.
     */
    private static final String BINARY = "Content-Type: application/octet-stream";

    @TempDir
    File home;

    private RunningProgram program;

    @BeforeEach
    void start() throws Exception {
        // Settings are loaded first and home is then overridden before the program is built, so
        // everything the program stores lands in the temporary directory.
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
    }

    @AfterEach
    void stop() throws Exception {
        // Closing after each test ends the program that start made, before the next test builds
        // its own.
        program.close();
    }

    @Test
    void twoVersionsOfABoxGiveTheMetadataTheClientReadsAndDownloadFromItsUrls() throws Exception {
        byte[] v1 = box("1.0.0");
        byte[] v2 = box("1.1.0");
        // The slash in the box name is sent encoded as %2F so that it stays inside a single matrix
        // value; the metadata below reports it decoded as talleto/demo.
        assertEquals(201, deploy("vagrant-local", "boxes/demo-1.0.0.box", "talleto%2Fdemo", "1.0.0", "virtualbox", v1));
        assertEquals(201, deploy("vagrant-local", "boxes/demo-1.1.0.box", "talleto%2Fdemo", "1.1.0", "virtualbox", v2));
        // another box in the repository, and the same box in another repository, stay out
        assertEquals(201, deploy("vagrant-local", "boxes/other.box", "other", "1.0.0", "virtualbox", box("9")));
        // Same name but another repository and version 2.0.0: the version list below holds only
        // 1.0.0 and 1.1.0, which shows that the metadata is scoped to one repository and one name.
        assertEquals(201, deploy("vagrant-local2", "boxes/demo-2.0.0.box", "talleto%2Fdemo", "2.0.0", "virtualbox", v1));

        // HEAD on the metadata path must already answer 200 with a JSON content type, before any
        // GET is made.
        Answer head = program.call("HEAD", "api/vagrant/vagrant-local/talleto/demo", null, null);
        assertEquals(200, head.status);
        assertTrue(head.header("Content-Type").startsWith("application/json"), "the client takes JSON for metadata");
        JsonNode metadata = metadata("api/vagrant/vagrant-local/talleto/demo");
        assertEquals("talleto/demo", metadata.get("name").getTextValue());
        // versions sorts its result, so the order of versions in the answer does not matter here.
        assertEquals(List.of("1.0.0", "1.1.0"), versions(metadata));
        JsonNode provider = version(metadata, "1.1.0").get("providers").get(0);
        assertEquals("virtualbox", provider.get("name").getTextValue());
        // The provider url is the absolute address that program.url builds for the deployed path
        // under api/vagrant/vagrant-local, and the client downloads from exactly that address.
        assertEquals(program.url("api/vagrant/vagrant-local/boxes/demo-1.1.0.box"), provider.get("url").getTextValue());

        // The downloaded bytes are compared with the array that was deployed, one array for each
        // of the two versions.
        Answer download = program.call("GET", "api/vagrant/vagrant-local/boxes/demo-1.1.0.box", null, null);
        assertEquals(200, download.status);
        assertArrayEquals(v2, download.bytes);
        assertArrayEquals(v1, program.get("api/vagrant/vagrant-local/boxes/demo-1.0.0.box").bytes);
    }

    @Test
    void matrixParametersNarrowTheBoxesDownAndIncompleteBoxesAreLeftOut() throws Exception {
        // Statuses are not checked for these three deploys; version 1.0.0 gets two boxes, one for
        // virtualbox and one for libvirt.
        deploy("vagrant-local", "demo-1.0.0.box", "demo", "1.0.0", "virtualbox", box("1.0.0"));
        deploy("vagrant-local", "demo-1.0.0-libvirt.box", "demo", "1.0.0", "libvirt", box("1.0.0"));
        deploy("vagrant-local", "demo-1.1.0.box", "demo", "1.1.0", "virtualbox", box("1.1.0"));
        // no version, and no provider: skipped, not failing the answer
        assertEquals(201, program.send("PUT", "vagrant-local/demo-x.box;box_name=demo;box_provider=virtualbox",
                box("x"), "deployer", BINARY).status);
        // This box lacks box_version, and the one above lacks box_provider. Both PUTs still get
        // 201, and neither appears in the metadata below.
        assertEquals(201, program.send("PUT", "vagrant-local/demo-y.box;box_name=demo;box_version=3.0.0",
                box("y"), "deployer", BINARY).status);

        JsonNode all = metadata("api/vagrant/vagrant-local/demo");
        assertEquals(List.of("1.0.0", "1.1.0"), versions(all));
        // Two providers under 1.0.0: the virtualbox box and the libvirt box.
        assertEquals(2, version(all, "1.0.0").get("providers").size());
        // a property of another value leaves the box out; one the box lacks does not
        assertEquals(List.of("1.0.0"), versions(metadata("api/vagrant/vagrant-local/demo;box_provider=libvirt")));
        assertEquals(List.of("1.1.0"), versions(metadata("api/vagrant/vagrant-local/demo;box_version=1.1.0")));
        assertEquals(List.of("1.0.0", "1.1.0"), versions(metadata("api/vagrant/vagrant-local/demo;os=linux")));
        // A filter that matches no box at all gives 404 rather than an empty version list.
        assertEquals(404, program.get("api/vagrant/vagrant-local/demo;box_provider=hyperv").status);
    }

    @Test
    void theAuthTokenAndAccessTokensAuthenticateVagrantRequests() throws Exception {
        // The fourth argument names the calling user. The answer text is Base64 of user:password,
        // as the decode on the next line checks.
        Answer auth = program.call("GET", "api/vagrant/auth", null, "deployer");
        assertEquals(200, auth.status);
        String token = auth.text;
        assertEquals("deployer:deployer", new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));

        // the client's ?access_token= becomes Basic credentials of the request
        assertEquals(200, program.get("api/vagrant/auth?access_token=" + token).status);
        // Same user with a wrong password, encoded the same way, is refused with 401.
        String wrong = Base64.getEncoder().encodeToString("deployer:wrong".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, program.get("api/vagrant/vagrant-local/demo?access_token=" + wrong).status);
        // a Basic header comes before the parameter
        assertEquals(token, program.call("GET", "api/vagrant/auth?access_token=" + wrong, null, "deployer").text);
        // only under /api/vagrant/: elsewhere the parameter is no credential
        assertEquals(400, program.get("vagrant/auth?access_token=" + token).status);

        // the client's Authorization: Bearer header, with an access token of the server
        String accessToken = program.boot().getContext().getBean(AccessService.class)
                .createToken(UserTokenSpec.create("deployer"), true).getTokenValue();
        // Here the same argument carries a full Bearer value instead of a user name. A token made
        // by AccessService for deployer passes, while an unknown token gets 401.
        assertEquals(200, program.call("GET", "api/vagrant/auth", null, "Bearer " + accessToken).status);
        assertEquals(401, program.call("GET", "api/vagrant/auth", null, "Bearer no-such-token").status);
    }

    @Test
    void mistakesGetTheCodesOwnAnswers() throws Exception {
        // npm-local exists but is not a Vagrant repository, so both the metadata path and a box
        // path under it get 400 along with the named message.
        Answer notVagrant = program.get("api/vagrant/npm-local/demo");
        assertEquals(400, notVagrant.status);
        assertTrue(notVagrant.text.contains("Unsupported Vagrant repository request for 'npm-local'"), notVagrant.text);
        assertEquals(400, program.get("api/vagrant/npm-local/demo-1.0.0.box").status);
        // An anonymous request for a token gets 400, not 401, with the message checked below.
        Answer anonymous = program.get("api/vagrant/auth");
        assertEquals(400, anonymous.status);
        assertTrue(anonymous.text.contains("You must be authenticated."), anonymous.text);
        // An unknown box gives 404 for GET and for HEAD alike.
        assertEquals(404, program.get("api/vagrant/vagrant-local/no-such-box").status);
        assertEquals(404, program.call("HEAD", "api/vagrant/vagrant-local/no-such-box", null, null).status);
    }

    /**
     * Builds repo/path;box_name=…;box_version=…;box_provider=…, so deploy("vagrant-local",
     * "boxes/demo-1.0.0.box", "talleto%2Fdemo", "1.0.0", "virtualbox", b) PUTs to
     * vagrant-local/boxes/demo-1.0.0.box;box_name=talleto%2Fdemo;box_version=1.0.0;box_provider=virtualbox.
     * Values are not encoded here, so callers pass them already encoded. Returns only the status.
     */
    private int deploy(String repo, String path, String name, String version, String provider, byte[] box)
            throws IOException {
        return program.send("PUT", repo + "/" + path + ";box_name=" + name + ";box_version=" + version
                + ";box_provider=" + provider, box, "deployer", BINARY).status;
    }

    /**
     * Fails with the answer body as the message unless the status is 200, then parses the body
     * with Jackson's ObjectMapper.
     */
    private JsonNode metadata(String path) throws IOException {
        Answer answer = program.get(path);
        assertEquals(200, answer.status, answer.text);
        return new ObjectMapper().readTree(answer.text);
    }

    /**
     * Collects the version string of every entry under versions and sorts the strings in natural
     * String order, which is lexical, so 1.10.0 would sort before 1.2.0.
     */
    private static List<String> versions(JsonNode metadata) {
        List<String> versions = new ArrayList<>();
        metadata.get("versions").forEach(version -> versions.add(version.get("version").getTextValue()));
        versions.sort(null);
        return versions;
    }

    /**
     * Linear search of versions for an exact match on the version string. It throws AssertionError
     * naming the number when nothing matches, so the test fails there instead of with a null.
     */
    private static JsonNode version(JsonNode metadata, String number) {
        for (JsonNode version : metadata.get("versions")) {
            if (number.equals(version.get("version").getTextValue())) {
                return version;
            }
        }
        throw new AssertionError("no version " + number);
    }

    /**
     * A box as `vagrant package` makes it: a tar.gz with metadata.json and a Vagrantfile (fixed entry times).
     */
    private static byte[] box(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after try-with-resources closes the tar, which also finishes the
        // gzip stream; reading any earlier would give an archive that lacks its end.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            entry(tar, "metadata.json", "{\"provider\":\"virtualbox\"}");
            // The version goes into the Vagrantfile comment so that boxes built for different
            // versions differ in content.
            entry(tar, "Vagrantfile", "Vagrant.configure(\"2\") do |config|\n  # box " + version + "\nend\n");
        }
        return bytes.toByteArray();
    }

    private static void entry(TarArchiveOutputStream tar, String name, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry, because the tar header records it, and
        // exactly that many bytes are then written before closeArchiveEntry.
        entry.setSize(content.length);
        // A fixed modification time, so the entries do not depend on the clock at the moment the
        // box is built.
        entry.setModTime(new Date(1577836800000L));
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}
