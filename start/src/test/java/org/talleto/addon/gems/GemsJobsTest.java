/*
 * Boots the program once per test with a temporary home and a local upstream gem server, then
 * drives its gems endpoints through RunningProgram and checks stored paths, properties and index
 * answers. Marshal answers and specs indexes are decoded in the program's own JRuby container, so
 * most assertions compare Ruby inspect strings. Gems are built in memory by gem(), and repeated
 * builds come out byte for byte the same, so a download can be compared with a fresh build.
 * Compact index updates run after pushes, yanks and moves finish, so tests poll them through
 * awaitText. stop() waits for the gems work directory to drain before closing the program and the
 * server.
 */
package org.talleto.addon.gems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.wicket.util.tester.WicketTester;
import org.jruby.embed.ScriptingContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.gems.web.dist.GemsDistributionManagementPanel;
import org.talleto.addon.gems.web.info.GemsInfoPanel;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.TestArchives;
import org.talleto.start.UpstreamServer;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The RubyGems jobs as the program serves them under /api/gems/<repo>/: pushes of gems the test builds, the specs
 * indexes and quick specifications, the bundler dependency API and the compact index, yank, the API key, the gem
 * server the test runs on 127.0.0.1 behind the remote, and the virtual over them. The REST jobs carry no licence
 * check of their own; the gem details for the UI come from GemsAddonImpl taken from the context.
 */
class GemsJobsTest {

    /**
     * Header line handed to send for every gem upload, including the anonymous one that bypasses
     * push().
     */
    private static final String GEM = "Content-Type: application/octet-stream";
    /**
     * Reads the Marshal answers and indexes with Ruby's own Marshal (the JRuby container of the program).
     */
    private static ScriptingContainer ruby;

    /**
     * JUnit makes a fresh directory per test and deletes it afterwards, which is why stop() first
     * waits for the background gems work inside it.
     */
    @TempDir
    File home;

    private UpstreamServer server;
    /**
     * Kept as a field because a test sets properties on this same object after the program has
     * booted.
     */
    private Properties settings;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        // The hosted map is keyed by path plus query string and serves the given bytes; hits
        // counts requests per key and has no entry for a key never asked.
        server = UpstreamServer.byUri();
        settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // Points gems-remote at the local server, so remote tests control every byte the remote
        // fetches.
        settings.setProperty("repo.gems-remote.url", server.url());
        // Paths passed to program.get, call and send are relative to this prefix, for example
        // "gems-local/versions".
        program = new RunningProgram(settings, "/api/gems/");
        context = program.boot().getContext();
        // The helpers run their scripts in the program's own container, so the same Ruby Marshal
        // and Zlib that the program uses decode its answers.
        ruby = context.getBean(org.talleto.addon.gems.helpers.RubyHelper.class).getScriptingContainer();
    }

    @AfterEach
    void stop() throws Exception {
        // the metadata and compact index work of the pushes ends before the home goes
        File work = new File(home, "data/tmp/work/gems");
        // Up to 100 checks, 100 ms apart, about ten seconds at most; the loop also ends as soon as
        // the directory is gone or empty.
        for (int i = 0; i < 100 && work.isDirectory() && work.list().length > 0; i++) {
            Thread.sleep(100);
        }
        // A fixed pause follows whether or not the loop timed out.
        Thread.sleep(300);
        // The program closes before the upstream server, so nothing the program still does meets a
        // closed server.
        program.close();
        server.close();
    }

    @Test
    void pushedGemsAreStoredWithTheirSpecsIndexesAndInstallAnswers() throws Exception {
        // Two versions of one name, so latest_specs later has something to drop.
        assertEquals(200, push("gems-local", gem("hola", "1.0.0", null)).status);
        assertEquals(200, push("gems-local", gem("hola", "1.1.0", null)).status);
        // the virtual deploys into its default deployment repository
        assertEquals(200, push("gems-virtual", gem("saludo", "0.2.0", "hola >= 1.0")).status);
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        // The saludo gem pushed through the virtual is looked up in gems-local, and the quick
        // specification exists already after the push, before any reindex.
        for (String path : List.of("gems/hola-1.0.0.gem", "gems/saludo-0.2.0.gem", "quick/Marshal.4.8/hola-1.1.0.gemspec.rz")) {
            assertTrue(repositories.exists(RepoPathFactory.create("gems-local", path)), path);
        }
        // The dependency property keeps the "name op version" text exactly as it went into gem().
        org.talleto.md.Properties saludo = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("gems-local", "gems/saludo-0.2.0.gem"));
        assertEquals("saludo", saludo.getFirst("gem.name"));
        assertEquals("0.2.0", saludo.getFirst("gem.version"));
        assertEquals("hola >= 1.0", saludo.getFirst("gem.runtime.dependencies"));

        // The specs indexes are only asserted after this admin reindex builds them.
        assertEquals(200, program.call("POST", "gems-local/reindex", null, "admin").status);
        assertEquals("[[\"hola\", \"1.0.0\", \"ruby\"], [\"hola\", \"1.1.0\", \"ruby\"], [\"saludo\", \"0.2.0\", \"ruby\"]]",
                specs(program.get("gems-local/specs.4.8.gz").bytes));
        // latest_specs keeps one entry per name with its highest version: hola 1.1.0 wins over
        // 1.0.0.
        assertEquals("[[\"hola\", \"1.1.0\", \"ruby\"], [\"saludo\", \"0.2.0\", \"ruby\"]]",
                specs(program.get("gems-local/latest_specs.4.8.gz").bytes));
        // None of the pushed versions is a prerelease, so this index is an empty array.
        assertEquals("[]", specs(program.get("gems-local/prerelease_specs.4.8.gz").bytes));
        // the quick specification, as gem install reads it
        assertEquals("saludo 0.2.0 [[\"hola\", \">= 1.0\"]]", ruby("s = Marshal.load(Zlib::Inflate.inflate(bytes)); "
                + "\"#{s.name} #{s.version} #{s.runtime_dependencies.map { |d| [d.name, d.requirement.to_s] }}\"",
                program.get("gems-local/quick/Marshal.4.8/saludo-0.2.0.gemspec.rz").bytes));
        // A byte comparison works because gem() writes fixed entry times, so this fresh build
        // equals the pushed file.
        assertArrayEquals(gem("hola", "1.1.0", null), program.get("gems-local/gems/hola-1.1.0.gem").bytes);
    }

    @Test
    void dependencyApiAndCompactIndexDescribeTheStoredGems() throws Exception {
        push("gems-local", gem("hola", "1.0.0", null));
        push("gems-local", gem("saludo", "0.2.0", "hola >= 1.0"));
        // Two names in one query; the answer's order is not fixed, so the Ruby script sorts it by
        // name before comparing.
        Answer dependencies = program.get("gems-local/api/v1/dependencies?gems=saludo,hola");
        assertEquals(200, dependencies.status);
        assertEquals("[{:name=>\"hola\", :number=>\"1.0.0\", :platform=>\"ruby\", :dependencies=>[]}, "
                        + "{:name=>\"saludo\", :number=>\"0.2.0\", :platform=>\"ruby\", :dependencies=>[[\"hola\", \">= 1.0\"]]}]",
                ruby("Marshal.load(bytes).sort_by { |h| h[:name] }.inspect", dependencies.bytes));
        // An empty gems list is still answered with 200.
        assertEquals(200, program.get("gems-local/api/v1/dependencies?gems=").status);

        // the compact index follows the pushes (after their storage operation)
        String info = awaitText("gems-local/info/saludo", text -> text.startsWith("---\n0.2.0 "));
        // An info line is the version, its dependencies as name:requirement, then a checksum after
        // the pipe.
        assertTrue(info.startsWith("---\n0.2.0 hola:>= 1.0|checksum:"), info);
        String versions = awaitText("gems-local/versions", text -> text.contains("\nsaludo 0.2.0 "));
        assertTrue(versions.contains("\nhola 1.0.0 ") && versions.contains("\nsaludo 0.2.0 "), versions);
        // A name with no stored versions has no info file.
        assertEquals(404, program.get("gems-local/info/nothere").status);
    }

    @Test
    void gemInfoAndSearchAnswerAsJsonYamlAndXml() throws Exception {
        push("gems-local", gem("hola", "1.0.0", null));
        push("gems-local", gem("hola", "1.1.0", null));
        push("gems-local", gem("saludo", "0.2.0", "hola >= 1.0"));
        String json = program.get("gems-local/api/v1/gems/hola.json").text;
        // The gem endpoint answers the highest stored version, 1.1.0, in JSON.
        assertTrue(json.startsWith("{\"name\":\"hola\",\"version\":\"1.1.0\",\"platform\":\"ruby\",\"authors\":\"Ana Test\""), json);
        // The gem URI is built from the host the request came in on.
        assertTrue(json.contains("\"gem_uri\":\"http://127.0.0.1:"), json);
        String yaml = program.get("gems-local/api/v1/gems/saludo.yaml").text;
        assertTrue(yaml.startsWith("---\nname: saludo\nversion: 0.2.0\n"), yaml);
        assertTrue(yaml.contains("  runtime:\n  - name: hola\n    requirements: '>= 1.0'\n"), yaml);
        assertTrue(program.get("gems-local/api/v1/gems/saludo.xml").text.startsWith("<rubygem>\n  <name>saludo</name>"));
        // "ol" is matched as a part of the name, which finds hola.
        String search = program.get("gems-local/api/v1/search.json?query=ol").text;
        assertTrue(search.startsWith("[{\"name\":\"hola\",\"version\":\"1.1.0\""), search);
        // An unknown gem name gives 404 rather than an empty answer.
        assertEquals(404, program.get("gems-local/api/v1/gems/nothere.json").status);
        // the search needs a query
        assertEquals(400, program.get("gems-local/api/v1/search.json").status);
    }

    @Test
    void yankRemovesTheGemAndItsSpecificationFromTheIndex() throws Exception {
        push("gems-local", gem("hola", "1.0.0", null));
        push("gems-local", gem("hola", "1.1.0", null));
        // Both versions must be in the compact index first, so the yank's update cannot race with
        // the pushes' work.
        awaitText("gems-local/info/hola", text -> text.contains("\n1.0.0 ") && text.contains("\n1.1.0 "));
        // Yank takes a form body naming the gem and version, sent as deployer.
        assertEquals(200, program.send("DELETE", "gems-local/api/v1/gems/yank",
                "gem_name=hola&version=1.0.0".getBytes(StandardCharsets.UTF_8), "deployer",
                "Content-Type: application/x-www-form-urlencoded").status);
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        // The gem file and its quick specification go at once, with the storage operation of the
        // yank.
        assertFalse(repositories.exists(RepoPathFactory.create("gems-local", "gems/hola-1.0.0.gem")));
        assertFalse(repositories.exists(RepoPathFactory.create("gems-local", "quick/Marshal.4.8/hola-1.0.0.gemspec.rz")));
        // the compact index follows the yank (after its storage operation), with no reindex
        String info = awaitText("gems-local/info/hola", text -> !text.contains("1.0.0"));
        assertTrue(info.startsWith("---\n1.1.0 ") && !info.contains("1.0.0"), info);
        // The versions file records a yank as the version with a leading minus on a new line for
        // the name.
        String versions = awaitText("gems-local/versions", text -> text.contains("\nhola -1.0.0 "));
        assertTrue(versions.contains("\nhola -1.0.0 "), versions);
        assertEquals(200, program.call("POST", "gems-local/reindex", null, "admin").status);
        // The specs index only drops the yanked version after an explicit reindex.
        assertEquals("[[\"hola\", \"1.1.0\", \"ruby\"]]", specs(program.get("gems-local/specs.4.8.gz").bytes));
        // a path form of yank, of a gem that isn't there
        assertEquals(404, program.call("DELETE", "gems-local/gems/hola-0.1.0.gem", null, "deployer").status);
    }

    @Test
    void moveTakesTheGemOutOfTheSourcesIndexAndIntoTheTargets() throws Exception {
        push("gems-local", gem("hola", "1.0.0", null));
        push("gems-local", gem("hola", "1.1.0", null));
        // Waits for both pushes to reach the source's compact index before moving.
        awaitText("gems-local/info/hola", text -> text.contains("\n1.0.0 ") && text.contains("\n1.1.0 "));
        // as the search results' move does it
        assertFalse(context.getBean(InternalRepositoryService.class).move(
                java.util.Set.of(RepoPathFactory.create("gems-local", "gems/hola-1.0.0.gem")), "gems-local2",
                org.talleto.factory.InfoFactoryHolder.get().createProperties(), false, false).isError());
        // the compact indexes follow the move, with no reindex
        String versions = awaitText("gems-local/versions", text -> text.contains("\nhola -1.0.0 "));
        assertTrue(versions.contains("\nhola -1.0.0 "), versions);
        String info = awaitText("gems-local/info/hola", text -> !text.contains("1.0.0"));
        assertTrue(info.startsWith("---\n1.1.0 ") && !info.contains("1.0.0"), info);
        // The target gains the moved version in its own compact index.
        assertTrue(awaitText("gems-local2/info/hola", text -> text.contains("\n1.0.0 ")).startsWith("---\n1.0.0 "));
        assertTrue(awaitText("gems-local2/versions", text -> text.contains("\nhola 1.0.0 ")).contains("\nhola 1.0.0 "));
    }

    @Test
    void remoteFetchesGemsIndexesAndDependenciesFromTheGemServer() throws Exception {
        byte[] adios = gem("adios", "0.5.0", "hola ~> 1.0");
        server.hosted.put("/gems/adios-0.5.0.gem", adios);
        // The index is built by Ruby itself, so its Marshal format is what a gem server sends.
        server.hosted.put("/specs.4.8.gz", rubyBytes("Zlib.gzip(Marshal.dump([['adios', Gem::Version.new('0.5.0'), 'ruby']])).to_java_bytes"));
        server.hosted.put("/api/v1/dependencies?gems=adios", rubyBytes("Marshal.dump([{name: 'adios', number: '0.5.0', "
                + "platform: 'ruby', dependencies: [['hola', '~> 1.0']]}]).to_java_bytes"));
        // The checksum field of this line is passed through untouched, as the later versions check
        // shows.
        server.hosted.put("/versions", "created_at: 2026-01-01T00:00:00Z\n---\nadios 0.5.0 0123\n".getBytes(StandardCharsets.UTF_8));

        assertArrayEquals(adios, program.get("gems-remote/gems/adios-0.5.0.gem").bytes);
        assertEquals("[[\"adios\", \"0.5.0\", \"ruby\"]]", specs(program.get("gems-remote/specs.4.8.gz").bytes));
        String answer = "[{:name=>\"adios\", :number=>\"0.5.0\", :platform=>\"ruby\", :dependencies=>[[\"hola\", \"~> 1.0\"]]}]";
        assertEquals(answer, ruby("Marshal.load(bytes).inspect", program.get("gems-remote/api/v1/dependencies?gems=adios").bytes));
        // the answer is cached per gem: asked again, the server isn't
        assertEquals(answer, ruby("Marshal.load(bytes).inspect", program.get("gems-remote/api/v1/dependencies?gems=adios").bytes));
        // Two identical requests but one upstream hit: the second answer comes from the cache.
        assertEquals(1, server.hits.get("/api/v1/dependencies?gems=adios").get());
        assertTrue(program.get("gems-remote/versions").text.contains("adios 0.5.0 0123"));
        // a remote takes no push, and fetches only gem paths
        assertEquals(400, push("gems-remote", adios).status);
        assertEquals(404, program.get("gems-remote/other/file.txt").status);
        // Paths outside the gem layouts are answered 404 without asking the upstream at all.
        assertNull(server.hits.get("/other/file.txt"));
    }

    @Test
    void virtualMergesItsMembersIndexesDependenciesAndVersions() throws Exception {
        // The two hola versions live in different members, so only a merge shows both.
        push("gems-local", gem("hola", "1.1.0", null));
        push("gems-local2", gem("hola", "1.0.0", null));
        server.hosted.put("/specs.4.8.gz", rubyBytes("Zlib.gzip(Marshal.dump([['adios', Gem::Version.new('0.5.0'), 'ruby']])).to_java_bytes"));
        server.hosted.put("/latest_specs.4.8.gz", rubyBytes("Zlib.gzip(Marshal.dump([['adios', Gem::Version.new('0.5.0'), 'ruby']])).to_java_bytes"));
        server.hosted.put("/prerelease_specs.4.8.gz", rubyBytes("Zlib.gzip(Marshal.dump([])).to_java_bytes"));
        // Hosted under the full joined list, so the virtual passes the names on to the remote as
        // it got them.
        server.hosted.put("/api/v1/dependencies?gems=adios,hola", rubyBytes("Marshal.dump([{name: 'adios', number: '0.5.0', "
                + "platform: 'ruby', dependencies: [['hola', '~> 1.0']]}]).to_java_bytes"));
        server.hosted.put("/versions", "created_at: 2026-01-01T00:00:00Z\n---\nadios 0.5.0 0123\n".getBytes(StandardCharsets.UTF_8));
        // Members get their own specs indexes first; the virtual merges theirs.
        program.call("POST", "gems-local/reindex", null, "admin");
        program.call("POST", "gems-local2/reindex", null, "admin");

        // the merged index is calculated by the reindex; before it the virtual has none
        assertEquals(404, program.get("gems-virtual/specs.4.8.gz").status);
        assertEquals(200, program.call("POST", "gems-virtual/reindex", null, "admin").status);
        // The merged index is sorted, and keeps the remote's adios next to both local hola
        // versions.
        assertEquals("[[\"adios\", \"0.5.0\", \"ruby\"], [\"hola\", \"1.0.0\", \"ruby\"], [\"hola\", \"1.1.0\", \"ruby\"]]",
                specs(program.get("gems-virtual/specs.4.8.gz").bytes));
        assertEquals("[\"adios 0.5.0\", \"hola 1.0.0\", \"hola 1.1.0\"]", ruby("Marshal.load(bytes)"
                        + ".map { |h| \"#{h[:name]} #{h[:number]}\" }.sort.inspect",
                program.get("gems-virtual/api/v1/dependencies?gems=adios,hola").bytes));
        // the members' compact indexes are written by the work that their pushes queue
        awaitText("gems-local/versions", text -> text.contains("\nhola 1.1.0 "));
        awaitText("gems-local2/versions", text -> text.contains("\nhola 1.0.0 "));
        String versions = program.get("gems-virtual/versions").text;
        // Versions of one name from several members are joined with a comma; the remote's line is
        // kept as served.
        assertTrue(versions.contains("\nadios 0.5.0 0123\n") && versions.contains("\nhola 1.0.0,1.1.0 "), versions);
    }

    @Test
    void virtualSearchTakesAGemThatTwoPriorityMembersHoldFromTheFirst() throws Exception {
        push("gems-local", gem("hola", "1.1.0", null));
        push("gems-local2", gem("hola", "1.0.0", null));
        // These settings are changed on the shared properties object after boot.
        settings.setProperty("repo.gems-local.priorityResolution", "true");
        settings.setProperty("repo.gems-local2.priorityResolution", "true");
        Answer search = program.get("gems-virtual/api/v1/search.json?query=ol");
        assertEquals(200, search.status);
        // gems-local holds 1.1.0, so that version heading the answer shows its entry was taken.
        assertTrue(search.text.startsWith("[{\"name\":\"hola\",\"version\":\"1.1.0\""), search.text);
    }

    @Test
    void apiKeyIsTheCallersCredentialsAndPushNeedsDeployPermission() throws Exception {
        // The key is a Basic header value built from the caller's own name and password.
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("deployer:deployer".getBytes(StandardCharsets.UTF_8));
        assertEquals("---\n:rubygems_api_key: " + basic + "\n", program.call("GET", "gems-local/api/v1/api_key.yaml", null, "deployer").text);
        assertEquals("{\"rubygems_api_key\":\"" + basic + "\"}", program.call("GET", "gems-local/api/v1/api_key.json", null, "deployer").text);
        // An anonymous caller gets no key.
        assertEquals(403, program.get("gems-local/api/v1/api_key").status);
        // anonymous may not deploy; a file that isn't a gem is refused by its reader
        assertEquals(401, program.send("POST", "gems-local/api/v1/gems", gem("hola", "1.0.0", null), null, GEM).status);
        // Bytes that are not a tar fail in the gem reader, giving a server error instead of a 400.
        assertEquals(500, push("gems-local", "not a gem".getBytes(StandardCharsets.UTF_8)).status);
    }

    @Test
    void gemDetailsForTheUiComeFromTheGemFile() throws Exception {
        push("gems-local", gem("saludo", "0.2.0", "hola >= 1.0"));
        // The details are read from the stored gem file's metadata, not from repository
        // properties.
        ArtifactGemsInfo info = context.getBean(GemsAddonImpl.class).getGemsInfo("gems-local", "gems/saludo-0.2.0.gem");
        assertEquals("saludo", info.getName());
        assertEquals("0.2.0", info.getVersion());
        assertEquals("ruby", info.getPlatform());
        assertEquals("Ana Test", info.getAuthors());
        assertEquals("MIT", info.getLicense());
        assertEquals("http://example.com/saludo", info.getHomepage());
        // The comparison relies on GemsDependInfo equality by name and requirement.
        assertEquals(List.of(new GemsDependInfo("hola", ">= 1.0")), info.getDependencies().getRuntime());
        // a file that can't be read gives empty details
        assertNull(context.getBean(GemsAddonImpl.class).getGemsInfo("gems-local", "gems/none.gem").getName());
    }

    @Test
    void gemPanelsShowThePushedGemAndTheRepositorySources() throws Exception {
        assertEquals(200, push("gems-local", gem("saludo", "0.2.0", "hola >= 1.0")).status);
        // The tester is bound to the booted context and must be destroyed afterwards, hence the
        // finally.
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new GemsInfoPanel("gem",
                    RepoPathFactory.create("gems-local", "gems/saludo-0.2.0.gem")));
            tester.assertLabel("gem:generalBorder:name", "saludo");
            tester.assertLabel("gem:generalBorder:licenseRow:license", "MIT");
            String page = tester.getLastResponseAsString();
            // The requirement is HTML-escaped in the page, so ">=" shows as "&gt;=".
            assertTrue(page.contains("hola") && page.contains("&gt;= 1.0") && page.contains("Runtime"), page);

            tester.startComponentInPage(new GemsDistributionManagementPanel("dist",
                    RepoPathFactory.create("gems-local", "")));
            page = tester.getLastResponseAsString();
            // The newline after the path checks that the source line ends right after the
            // repository key.
            assertTrue(page.contains("gem sources -a http://localhost") && page.contains("/api/gems/gems-local/\n")
                    && page.contains("export RUBYGEMS_HOST="), page);
            // a virtual repository (no local descriptor) gets the source line only
            tester.startComponentInPage(new GemsDistributionManagementPanel("dist",
                    RepoPathFactory.create("gems-virtual", "")));
            page = tester.getLastResponseAsString();
            assertTrue(page.contains("gem sources -a http://localhost") && page.contains("/api/gems/gems-virtual/")
                    && !page.contains("export RUBYGEMS_HOST="), page);
        } finally {
            tester.destroy();
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart; answers other than 200 count as not yet done, and on
     * timeout the last text is returned so the caller's assertion prints it.
     */
    private String awaitText(String path, java.util.function.Predicate<String> done) throws Exception {
        String text = null;
        for (int i = 0; i < 100; i++) {
            Answer answer = program.get(path);
            text = answer.text;
            if (answer.status == 200 && done.test(text)) {
                return text;
            }
            Thread.sleep(100);
        }
        return text;
    }

    /**
     * Every push goes as deployer, who has deploy permission on the local repositories.
     */
    private Answer push(String repoKey, byte[] gem) throws IOException {
        return program.send("POST", repoKey + "/api/v1/gems", gem, "deployer", GEM);
    }

    /**
     * The entries of a gzipped specs index, versions as text.
     */
    private static String specs(byte[] gzipped) {
        // Each entry is name, Gem::Version and platform; the version is turned into text so the
        // result compares as a plain string.
        return ruby("Marshal.load(Zlib.gunzip(bytes)).map { |n, v, p| [n, v.to_s, p] }.inspect", gzipped);
    }

    /**
     * What the script (given the bytes as a binary string, bytes) answers, as text.
     */
    private static String ruby(String script, byte[] bytes) {
        // The bytes go in as a Ruby global; the prefix turns them into a binary String named
        // bytes, or leaves bytes nil when none were given.
        ruby.put("$bytes", bytes);
        return String.valueOf(ruby.runScriptlet("bytes = $bytes && String.from_java_bytes($bytes); " + script));
    }

    /**
     * What the script answers, as bytes (it ends with to_java_bytes).
     */
    private static byte[] rubyBytes(String script) {
        // The cast only holds when the script's last value is a Java byte array, hence the
        // to_java_bytes ending.
        return (byte[]) ruby.runScriptlet(script);
    }

    /**
     * A .gem as `gem build` makes it: a tar of metadata.gz (the YAML specification) and data.tar.gz (lib/NAME.rb),
     * with fixed entry times (binary entries here, text ones by TestArchives); runtimeDependency as "name op version" or null.
     */
    static byte[] gem(String name, String version, String runtimeDependency) throws IOException {
        String dependencies = "dependencies: []\n";
        if (runtimeDependency != null) {
            // Split on single spaces: "hola >= 1.0" gives ["hola", ">=", "1.0"]; fewer than three
            // parts would fail on the array indexes below.
            String[] dep = runtimeDependency.split(" ");
            // The same requirement block is written twice, under requirement and under
            // version_requirements.
            String requirement = "    requirements:\n    - - \"" + dep[1] + "\"\n      - !ruby/object:Gem::Version\n"
                    + "        version: '" + dep[2] + "'\n";
            dependencies = "dependencies:\n- !ruby/object:Gem::Dependency\n  name: " + dep[0] + "\n"
                    + "  requirement: !ruby/object:Gem::Requirement\n" + requirement
                    + "  type: :runtime\n  prerelease: false\n"
                    + "  version_requirements: !ruby/object:Gem::Requirement\n" + requirement;
        }
        // A ">= 0" requirement, used for both the Ruby and the RubyGems version fields.
        String any = "!ruby/object:Gem::Requirement\n  requirements:\n  - - \">=\"\n    - !ruby/object:Gem::Version\n"
                + "      version: '0'\n";
        String spec = "--- !ruby/object:Gem::Specification\nname: " + name + "\nversion: !ruby/object:Gem::Version\n"
                + "  version: " + version + "\nplatform: ruby\nauthors:\n- Ana Test\nautorequire:\nbindir: bin\n"
                + "cert_chain: []\ndate: 2026-01-01 00:00:00.000000000 Z\n" + dependencies
                + "description: The " + name + " gem\nemail:\nexecutables: []\nextensions: []\nextra_rdoc_files: []\n"
                + "files:\n- lib/" + name + ".rb\nhomepage: http://example.com/" + name + "\nlicenses:\n- MIT\n"
                + "metadata: {}\npost_install_message:\nrdoc_options: []\nrequire_paths:\n- lib\n"
                + "required_ruby_version: " + any + "required_rubygems_version: " + any + "requirements: []\n"
                + "rubygems_version: 3.3.15\nsigning_key:\nspecification_version: 4\nsummary: A small gem " + name
                + "\ntest_files: []\n";
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(data)) {
            // The inner tar's single text entry is written by TestArchives, which fixes its entry
            // time.
            TestArchives.entry(out, "lib/" + name + ".rb", "module Gem_" + name + "; end\n");
        }
        ByteArrayOutputStream gem = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(gem)) {
            // The metadata entry comes first, then the data, each gzipped and stored as a binary
            // entry.
            add(out, "metadata.gz", gzip(spec.getBytes(StandardCharsets.UTF_8)));
            add(out, "data.tar.gz", gzip(data.toByteArray()));
        }
        return gem.toByteArray();
    }

    private static void add(TarArchiveOutputStream out, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry, since the tar header written there carries
        // it.
        entry.setSize(content.length);
        // A fixed modification time keeps each build's bytes the same, which the byte comparisons
        // of gem downloads need.
        entry.setModTime(new Date(1767225600000L));
        out.putArchiveEntry(entry);
        out.write(content);
        out.closeArchiveEntry();
    }

    private static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in the try writes the gzip trailer before the bytes are read out.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }
}
