package org.talleto.addon.yum;

import org.talleto.start.WicketRequest;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.wicket.util.tester.WicketTester;
import org.freecompany.redline.Builder;
import org.freecompany.redline.header.Architecture;
import org.freecompany.redline.header.Header.HeaderTag;
import org.freecompany.redline.header.Os;
import org.freecompany.redline.header.RpmType;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.indexer.RpmRepoIndexer;
import org.jalrenor.repomd.util.GpgSigner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.addon.yum.web.RpmInfoPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The YUM jobs as the program serves them: the start booted and serving over HTTP on 127.0.0.1, RPMs built by the
 * test deployed to the YUM locals of the start's settings, and a YUM repository that the test serves on 127.0.0.1
 * behind the remote. The metadata calculation sits behind the licence check (the core reaches it through
 * addonByType), so the tests calculate through the add-on's own bean.
 */
class YumJobsTest {

    private static final int BUILD_TIME = 1700000000;
    private static final Pattern LOCATION = Pattern.compile(
            "<location href=\"(repodata/[0-9a-f]+-(\\w+)\\.(?:xml|yaml)\\.gz)\"/>");

    @TempDir
    File home;

    @TempDir
    Path work;

    private UpstreamServer upstream;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        upstream = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.rpm-remote.url", upstream.url() + "/");
        settings.setProperty("repo.rpm-remote.retrievalCachePeriodSecs", "0");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @Test
    void calculatesTheMetadataOfDeployedRpms() throws Exception {
        deploy("rpm-local", "noarch/hello-1.0-1.noarch.rpm", hello());
        deploy("rpm-local", "x86_64/world-2.0-3.x86_64.rpm", world());
        // a truncated RPM: the calculation leaves it out
        deploy("rpm-local", "noarch/broken-1.0-1.noarch.rpm", Arrays.copyOf(hello(), 200));
        // the core's deploy hook asks addonByType(YumAddon): without a licence the default add-on calculates nothing
        assertEquals(404, program.get("rpm-local/repodata/repomd.xml").status);

        addon().requestRpmMetadataCalculation(local("rpm-local"), null, false);

        Answer repomd = program.get("rpm-local/repodata/repomd.xml");
        assertEquals(200, repomd.status);
        String primary = index("rpm-local", repomd.text, "primary");
        assertTrue(primary.contains("packages=\"2\""), primary);
        assertTrue(primary.contains("<location href=\"noarch/hello-1.0-1.noarch.rpm\"/>"), primary);
        assertTrue(primary.contains("<location href=\"x86_64/world-2.0-3.x86_64.rpm\"/>"), primary);
        assertTrue(primary.contains("<rpm:entry name=\"hello\" flags=\"GE\" epoch=\"0\" ver=\"1.0\"/>"), primary);
        assertTrue(index("rpm-local", repomd.text, "filelists").contains("<file>/etc/world.conf</file>"));
        assertTrue(index("rpm-local", repomd.text, "other").contains(">first release</changelog>"));
        // what was read from each RPM, kept as its properties
        org.talleto.md.Properties properties = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("rpm-local", "x86_64/world-2.0-3.x86_64.rpm"));
        assertEquals("world", properties.getFirst("rpm.metadata.name"));
        assertEquals("x86_64", properties.getFirst("rpm.metadata.arch"));
        assertEquals("GPLv2", properties.getFirst("rpm.metadata.license"));

        // an RPM deleted: the next calculation lists the other one only, and the old indexes stay for history
        assertEquals(204, program.call("DELETE", "rpm-local/x86_64/world-2.0-3.x86_64.rpm", null,
                "admin").status);
        addon().requestRpmMetadataCalculation(local("rpm-local"), null, false, RepoPathFactory.create("rpm-local", ""));
        String recalculated = index("rpm-local", program.get("rpm-local/repodata/repomd.xml").text, "primary");
        assertTrue(recalculated.contains("packages=\"1\"") && !recalculated.contains("<name>world</name>"), recalculated);
        assertEquals(200, program.get("rpm-local/" + location(repomd.text, "primary")).status);
        // the deleted RPM is kept in the trash; the calculations' temporary folders are not
        assertTrue(new File(home, "data/trash/rpm-local/x86_64/world-2.0-3.x86_64.rpm").isFile());
        assertArrayEquals(new String[]{"x86_64"}, new File(home, "data/trash/rpm-local").list());
    }

    @Test
    void virtualServesTheMergedRepodataOfItsMembers() throws Exception {
        byte[] remote = rpm("remote", "3.0", "1", Architecture.NOARCH, builder -> {
        });
        hostRepository(upstream, "noarch/remote-3.0-1.noarch.rpm", remote);
        deploy("rpm-local", "noarch/hello-1.0-1.noarch.rpm", hello());
        deploy("rpm-local2", "x86_64/world-2.0-3.x86_64.rpm", world());

        // each local's calculation asks for the calculation of the virtual repositories over it
        addon().requestRpmMetadataCalculation(local("rpm-local"), null, false);
        addon().requestRpmMetadataCalculation(local("rpm-local2"), null, false);

        String primary = "";
        for (int i = 0; i < 100 && !(primary.contains("<name>hello</name>") && primary.contains("<name>world</name>")
                && primary.contains("<name>remote</name>")); i++) {
            Thread.sleep(100);
            Answer repomd = program.get("rpm/repodata/repomd.xml");
            primary = repomd.status == 200 && location(repomd.text, "primary") != null ? index("rpm", repomd.text,
                    "primary") : "";
        }
        assertTrue(primary.contains("<name>hello</name>") && primary.contains("<name>world</name>")
                && primary.contains("<name>remote</name>"), primary);
        String repomd = program.get("rpm/repodata/repomd.xml").text;
        assertTrue(index("rpm", repomd, "filelists").contains("<file>/etc/world.conf</file>"));
        assertTrue(index("rpm", repomd, "other").contains(">first release</changelog>"));
        // the packages the merged index lists are served by the virtual from its members
        assertArrayEquals(world(), program.get("rpm/x86_64/world-2.0-3.x86_64.rpm").bytes);
        assertArrayEquals(remote, program.get("rpm/noarch/remote-3.0-1.noarch.rpm").bytes);
        // the member's own index is not what the virtual serves
        assertNotEquals(program.get("rpm-local/repodata/repomd.xml").text, repomd);
    }

    @Test
    void virtualMergesTheModulesOfItsMembers() throws Exception {
        deploy("rpm-local", "noarch/hello-1.0-1.noarch.rpm", hello());
        deploy("rpm-local", "repodata/modules.yaml", (module("1", 20230101, "aaa")
                + defaults("1", "1")).getBytes(StandardCharsets.UTF_8));
        deploy("rpm-local2", "x86_64/world-2.0-3.x86_64.rpm", world());
        deploy("rpm-local2", "repodata/modules.yaml", (module("2", 20230202, "bbb") + module("1", 20230101, "aaa")
                + defaults("2", "2")).getBytes(StandardCharsets.UTF_8));
        addon().requestRpmMetadataCalculation(local("rpm-local"), null, false);
        addon().requestRpmMetadataCalculation(local("rpm-local2"), null, false);

        List<JsonNode> documents = new ArrayList<>();
        for (int i = 0; i < 100 && documents.size() < 3; i++) {
            Thread.sleep(100);
            String repomd = program.get("rpm/repodata/repomd.xml").text;
            if (location(repomd, "modules") != null && location(repomd, "filelists") != null
                    && index("rpm", repomd, "primary").contains("<name>world</name>")) {
                documents = new ObjectMapper(new YAMLFactory()).readerFor(JsonNode.class)
                        .<JsonNode>readValues(index("rpm", repomd, "modules")).readAll();
            }
        }
        // one descriptor per stream, version and context (the same build in both members counts once) ...
        assertEquals(List.of("modulemd-defaults:1", "modulemd:1", "modulemd:2"), documents.stream()
                .map(document -> document.get("document").asText() + ":" + document.get("data").get("stream").asText())
                .collect(java.util.stream.Collectors.toList()));
        // ... and one defaults document: the first member's stream, with the profiles of both
        JsonNode defaults = documents.get(0).get("data");
        assertEquals("hello", defaults.get("module").asText());
        assertTrue(defaults.get("profiles").has("1") && defaults.get("profiles").has("2"), defaults.toString());
    }

    @Test
    void mergesModuleDocumentsWhoseTextHoldsTheMarkers() throws Exception {
        // "---" inside a text is no document start; "..." inside a value is no document end
        deploy("rpm-local", "repodata/modules.yaml", (module("1", 20230101, "aaa").replace("Hello", "Hello---world")
                + defaults("1", "1")).getBytes(StandardCharsets.UTF_8));
        deploy("rpm-local2", "repodata/modules.yaml", (module("2", 20230202, "bbb") + defaults("2", "2..."))
                .getBytes(StandardCharsets.UTF_8));
        List<org.talleto.repo.RepoPath> indexes = Arrays.asList(RepoPathFactory.create("rpm-local",
                "repodata/modules.yaml"), RepoPathFactory.create("rpm-local2", "repodata/modules.yaml"));
        String merged = new String(new org.talleto.addon.yum.virtual.merge.YumModulesIndexMerger(indexes,
                context.getBean(InternalRepositoryService.class)).merge().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(merged.contains("summary: Hello---world"), merged);
        // the defaults rewritten with the second member's profile, and each of the three documents ended
        assertTrue(merged.contains("2..."), merged);
        assertEquals(3, merged.split("(?m)^\\.\\.\\.$", -1).length - 1, merged);
    }

    private static String module(String stream, long version, String context) {
        return "---\ndocument: modulemd\nversion: 2\ndata:\n  name: hello\n  stream: \"" + stream + "\"\n"
                + "  version: " + version + "\n  context: " + context + "\n  arch: noarch\n  summary: Hello\n...\n";
    }

    private static String defaults(String stream, String profile) {
        return "---\ndocument: modulemd-defaults\nversion: 1\ndata:\n  module: hello\n  stream: \"" + stream
                + "\"\n  profiles:\n    \"" + profile + "\": [default]\n...\n";
    }

    @Test
    void remoteRefetchesRepodataButKeepsPackages() throws Exception {
        byte[] remote = rpm("remote", "3.0", "1", Architecture.NOARCH, builder -> {
        });
        hostRepository(upstream, "noarch/remote-3.0-1.noarch.rpm", remote);
        for (int i = 0; i < 2; i++) {
            assertEquals(200, program.get("rpm-remote/repodata/repomd.xml").status);
            assertArrayEquals(remote, program.get("rpm-remote/noarch/remote-3.0-1.noarch.rpm").bytes);
        }
        // past the cache period, yum metadata expires in the remote's cache; an RPM does not
        assertEquals(2, upstream.hits.get("/repodata/repomd.xml").get());
        assertEquals(1, upstream.hits.get("/noarch/remote-3.0-1.noarch.rpm").get());
        assertEquals(404, program.get("rpm-remote/repodata/nothing.xml.gz").status);

        // the remote interceptor's request after a repodata download, made on the add-on: the path of the downloaded
        // file (in the remote's cache) leads to the virtual repository over the remote, which merges its repodata
        addon().invokeVirtualCalculationIfNeeded(RepoPathFactory.create("rpm-remote-cache", ""));
        String primary = "";
        for (int i = 0; i < 100 && !primary.contains("<name>remote</name>"); i++) {
            Thread.sleep(100);
            Answer repomd = program.get("rpm/repodata/repomd.xml");
            primary = repomd.status == 200 && location(repomd.text, "primary") != null
                    ? index("rpm", repomd.text, "primary") : "";
        }
        assertTrue(primary.contains("<name>remote</name>"), primary);
    }

    @Test
    void showsTheDetailsOfAnRpm() throws Exception {
        deploy("rpm-local", "noarch/hello-1.0-1.noarch.rpm", hello());
        deploy("rpm-local", "noarch/broken-1.0-1.noarch.rpm", Arrays.copyOf(hello(), 200));
        FileInfo helloInfo = fileInfo("rpm-local", "noarch/hello-1.0-1.noarch.rpm");

        ArtifactRpmMetadata details = context.getBean(YumAddonImpl.class).getRpmMetadata(helloInfo);
        assertEquals("hello", details.getGeneralRpmMetadata().getName());
        assertEquals("1.0", details.getGeneralRpmMetadata().getVersion());
        assertEquals("hello summary", details.getGeneralRpmMetadata().getSummary());
        assertEquals("hello description", details.getDescription());
        assertEquals("localhost", details.getMiscRpmMetadata().getBuildHost());
        assertEquals("Ann <ann@example.com> - 1.0-1", details.getChangeLogs().get(0).getAuthor());
        assertEquals("first release", details.getChangeLogs().get(0).getText());
        assertTrue(details.getProvide().stream().anyMatch(entry -> "hello".equals(entry.getName())));
        assertTrue(details.getRequire().stream().anyMatch(entry -> "bash".equals(entry.getName())
                && "GE".equals(entry.getFlags()) && "4.0".equals(entry.getVersion())));
        assertNull(context.getBean(YumAddonImpl.class).getRpmMetadata(fileInfo("rpm-local",
                "noarch/broken-1.0-1.noarch.rpm")));

        // the panel of the RPM, built and rendered as the web UI does: its fields, packages and change log
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new RpmInfoPanel("rpm", helloInfo));
            String page = tester.getLastResponseAsString();
            for (String shown : new String[]{">hello<", ">1.0<", "hello summary", "hello description",
                    "http://example.com/hello", ">localhost<", "Ann &lt;ann@example.com&gt; - 1.0-1", "first release",
                    ">bash<", ">GE<", ">4.0<"}) {
                assertTrue(page.contains(shown), shown + " in " + page);
            }
            tester.startComponentInPage(new RpmInfoPanel("rpm", fileInfo("rpm-local",
                    "noarch/broken-1.0-1.noarch.rpm")));
            tester.assertLabel("rpm:emptyLabel", "Unable to find package info (broken RPM?).");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void recalculatesWithoutFileListsOnceTheSettingIsSaved() throws Exception {
        deploy("rpm-local", "x86_64/world-2.0-3.x86_64.rpm", world());
        addon().requestRpmMetadataCalculation(local("rpm-local"), null, false);
        String before = program.get("rpm-local/repodata/repomd.xml").text;
        assertNotNull(location(before, "filelists"), before);

        // the configuration saved with file lists off: the core tells YumRepoConfigurationInterceptor, which asks
        // addonByType(YumAddon) to recalculate; without a licence the default add-on does nothing
        CentralConfigService config = context.getBean(CentralConfigService.class);
        LocalRepoDescriptor old = local("rpm-local");
        LocalRepoDescriptor changed = new LocalRepoDescriptor();
        changed.setKey(old.getKey());
        changed.setType(old.getType());
        changed.setCalculateYumMetadata(true);
        changed.setYumRootDepth(old.getYumRootDepth());
        changed.setYumGroupFileNames(old.getYumGroupFileNames());
        changed.setEnableFileListsIndexing(false);
        MutableCentralConfigDescriptor edited = new MutableCentralConfigDescriptor();
        java.util.Map<String, LocalRepoDescriptor> locals = new java.util.LinkedHashMap<>(
                config.getDescriptor().getLocalRepositoriesMap());
        locals.put(changed.getKey(), changed);
        edited.setLocalRepositoriesMap(locals);
        config.saveEditedDescriptorAndReload(edited);
        assertEquals(before, program.get("rpm-local/repodata/repomd.xml").text);

        // the recalculation the interceptor asks for (the old repository's configuration), made on the add-on itself
        addon().requestRpmMetadataCalculation(old, null, false);
        String after = program.get("rpm-local/repodata/repomd.xml").text;
        assertNull(location(after, "filelists"), after);
        assertTrue(index("rpm-local", after, "primary").contains("<name>world</name>"));
        // the file lists of earlier calculations are deleted
        assertEquals(404, program.get("rpm-local/" + location(before, "filelists")).status);
        // yum metadata skips the trash
        assertFalse(new File(home, "data/trash/rpm-local/repodata").exists());
    }

    @Test
    void signsTheMetadataWithTheServersKeyOnlyForItsPassphrase() throws Exception {
        GpgKeys pair = new GpgKeys("secret");
        String publicKey = pair.publicKey;
        GpgKeyStore keys = context.getBean(GpgKeyStore.class);
        keys.savePublicKey(publicKey);
        keys.savePrivateKey(pair.privateKey);
        deploy("rpm-local", "noarch/hello-1.0-1.noarch.rpm", hello());

        addon().requestRpmMetadataCalculation(local("rpm-local"), "secret", false);
        Answer repomd = program.get("rpm-local/repodata/repomd.xml");
        Answer signature = program.get("rpm-local/repodata/repomd.xml.asc");
        assertEquals(200, signature.status);
        assertTrue(GpgSigner.verifyFile(publicKey, signature.text, new ByteArrayInputStream(repomd.bytes)));
        assertEquals(publicKey, program.get("rpm-local/repodata/repomd.xml.key").text);

        // a passphrase that does not open the key: nothing is signed, and the old signature and key are removed
        addon().requestRpmMetadataCalculation(local("rpm-local"), "wrong", false);
        assertEquals(404, program.get("rpm-local/repodata/repomd.xml.asc").status);
        assertEquals(404, program.get("rpm-local/repodata/repomd.xml.key").status);
        assertEquals(200, program.get("rpm-local/repodata/repomd.xml").status);
    }

    private YumAddonImpl addon() {
        return context.getBean(YumAddonImpl.class);
    }

    private LocalRepoDescriptor local(String key) {
        return context.getBean(InternalRepositoryService.class).localRepoDescriptorByKey(key);
    }

    private FileInfo fileInfo(String key, String path) {
        return context.getBean(InternalRepositoryService.class).getFileInfo(RepoPathFactory.create(key, path));
    }

    private void deploy(String repoKey, String path, byte[] rpm) throws IOException {
        assertEquals(201, program.send("PUT", repoKey + "/" + path, rpm, "admin",
                "Content-Type: application/x-rpm").status);
    }

    /**
     * The (gunzipped) index of the type that repomd.xml lists, as the repository serves it.
     */
    private String index(String repoKey, String repomd, String type) throws IOException {
        Answer index = program.get(repoKey + "/" + location(repomd, type));
        assertEquals(200, index.status, repoKey + " " + type + ": " + index.text);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(index.bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String location(String repomd, String type) {
        Matcher matcher = LOCATION.matcher(repomd);
        while (matcher.find()) {
            if (matcher.group(2).equals(type)) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * A YUM repository of one RPM at the root of the upstream server, its repodata written by the RPM library.
     */
    private void hostRepository(UpstreamServer server, String path, byte[] rpm) throws Exception {
        server.hosted.put("/" + path, rpm);
        RpmArtifact artifact = new RpmArtifact() {
            @Override
            public String getRelativePath() {
                return path;
            }

            @Override
            public long getSize() {
                return rpm.length;
            }

            @Override
            public String getSha1() {
                return DigestUtils.sha1Hex(rpm);
            }

            @Override
            public long getLastModified() {
                return BUILD_TIME * 1000L;
            }

            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(rpm);
            }

            @Override
            public void dispose() {
            }
        };
        try (RpmRepoIndexer indexer = new RpmRepoIndexer()) {
            indexer.index(() -> List.of(artifact), (relativePath, metadata) -> {
                try (InputStream in = metadata) {
                    server.hosted.put("/" + relativePath, in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private byte[] hello() throws Exception {
        return rpm("hello", "1.0", "1", Architecture.NOARCH, builder -> {
            builder.addDependencyMore("bash", "4.0");
            builder.addFile("/usr/share/hello/README", content("README", "hello"));
        });
    }

    private byte[] world() throws Exception {
        return rpm("world", "2.0", "3", Architecture.X86_64, builder -> {
            builder.addDependencyMore("hello", "1.0");
            builder.addFile("/etc/world.conf", content("world.conf", "size=1"));
        });
    }

    private interface Contents {
        void add(FixedTimeBuilder builder) throws Exception;
    }

    /**
     * redline's builder with a fixed build time and one change log entry, so two builds are equal bytes.
     */
    private static class FixedTimeBuilder extends Builder {
        FixedTimeBuilder() {
            format.getHeader().createEntry(HeaderTag.BUILDTIME, BUILD_TIME);
        }

        void changeLog(String author, String text) {
            // redline gives CHANGELOGTIME the string type; rpm stores it as INT32 (type 4)
            format.getHeader().createEntry(HeaderTag.CHANGELOGTIME.getCode(), 4, new int[]{BUILD_TIME});
            format.getHeader().createEntry(HeaderTag.CHANGELOGNAME, new String[]{author});
            format.getHeader().createEntry(HeaderTag.CHANGELOGTEXT, new String[]{text});
        }
    }

    private byte[] rpm(String name, String version, String release, Architecture arch, Contents contents)
            throws Exception {
        FixedTimeBuilder builder = new FixedTimeBuilder();
        builder.setPackage(name, version, release);
        builder.setType(RpmType.BINARY);
        builder.setPlatform(arch, Os.LINUX);
        builder.setSummary(name + " summary");
        builder.setDescription(name + " description");
        builder.setBuildHost("localhost");
        builder.setLicense(name.equals("world") ? "GPLv2" : "MIT");
        builder.setUrl("http://example.com/" + name);
        builder.setSourceRpm(name + "-" + version + "-" + release + ".src.rpm");
        builder.changeLog("Ann <ann@example.com> - " + version + "-" + release, "first release");
        contents.add(builder);
        Path folder = Files.createDirectories(work.resolve(name));
        return Files.readAllBytes(folder.resolve(builder.build(folder.toFile())));
    }

    private File content(String name, String text) throws IOException {
        Path file = Files.createDirectories(work.resolve("content")).resolve(name);
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(BUILD_TIME * 1000L));
        return file.toFile();
    }

}
