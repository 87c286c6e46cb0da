/*
 * Boots a fresh program on its own temporary home before each test, with chef-remote pointed at a
 * stub upstream server that serves canned index JSON and one cookbook archive and counts the
 * requests it receives. Requests go through paths under /api/chef/, and root strips that prefix so
 * that the URLs the program writes into its answers can be predicted. Tests upload cookbook
 * archives built by cookbook(), hand the stored files to the add-on bean with index(), wait until
 * their properties are written, and then read the JSON answers of the local, remote and virtual
 * repositories. The same cookbook() archive is the stub's download, so byte-for-byte comparisons
 * cover the remote path too.
 */
package org.talleto.addon.chef;

import static org.talleto.start.TestArchives.entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Chef jobs as the program serves them under /api/chef: the start's local, remote and virtual Chef repositories,
 * the remote over a Supermarket the test serves on 127.0.0.1. Indexing of stored cookbooks, reindex, the virtual's
 * cookbooks index and the cookbook details sit behind the licence check (the core reaches them through addonByType),
 * so the tests run them on the add-on's own bean.
 */
class ChefJobsTest {

    /**
     * A content-type header line, passed as the last argument of send and call for cookbook
     * uploads and reindex requests.
     */
    private static final String TGZ = "Content-Type: application/octet-stream";

    /**
     * Not static: each test gets a new home, because start boots a new program for every test.
     */
    @TempDir
    File home;

    /**
     * Rebuilt for each test, so its hit counters start from zero in every test.
     */
    private UpstreamServer supermarket;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private ChefAddonImpl chef;
    /**
     * The program's own URL, which the Chef answers point at.
     */
    private String root;

    @BeforeEach
    void start() throws Exception {
        supermarket = UpstreamServer.byUri();
        String up = supermarket.url();
        Map<String, byte[]> hosted = supermarket.hosted;
        // The upstream's own answers point at the stub's address; the remote's answers are
        // expected to point at the program instead, as the remote test checks.
        hosted.put("/universe", json("{'nginx':{'3.0.0':{'location_type':'opscode','location_path':'" + up
                + "/api/v1','download_url':'" + up + "/api/v1/cookbooks/nginx/versions/3.0.0/download',"
                + "'dependencies':{'ohai':'>= 4.0.0'}}}}"));
        String nginxItem = "{'cookbook_name':'nginx','cookbook_maintainer':'Web Team','cookbook_description':"
                + "'Installs nginx','cookbook':'" + up + "/api/v1/cookbooks/nginx'}";
        // These keys carry the exact query strings that the remote is expected to send for its
        // cookbook list and its search.
        hosted.put("/api/v1/cookbooks?start=0&items=100&order=NAME",
                json("{'start':0,'total':1,'items':[" + nginxItem + "]}"));
        hosted.put("/api/v1/search?start=0&items=10&order=RECENTLY_ADDED&q=ngi",
                json("{'start':0,'total':1,'items':[" + nginxItem + "]}"));
        hosted.put("/api/v1/cookbooks/nginx", json("{'name':'nginx','maintainer':'Web Team','description':"
                + "'Installs nginx','category':'Web','latest_version':'" + up + "/api/v1/cookbooks/nginx/versions/3.0.0',"
                + "'created_at':'2020-01-01T00:00:00.000Z','updated_at':'2020-02-01T00:00:00.000Z','deprecated':false,"
                + "'versions':['" + up + "/api/v1/cookbooks/nginx/versions/3.0.0'],"
                + "'metrics':{'downloads':{'total':7,'versions':{'3.0.0':7}},'followers':1,'collaborators':0}}"));
        hosted.put("/api/v1/cookbooks/nginx/versions/3.0.0", json("{'license':'MIT','tarball_file_size':300,"
                + "'version':'3.0.0','cookbook':'" + up + "/api/v1/cookbooks/nginx','file':'" + up
                + "/api/v1/cookbooks/nginx/versions/3.0.0/download','dependencies':{'ohai':'>= 4.0.0'}}"));
        // The stub serves a real archive with metadata.json, so the remote and the virtual can
        // hand back the same bytes.
        hosted.put("/api/v1/cookbooks/nginx/versions/3.0.0/download",
                cookbook("nginx", "3.0.0", "{\"ohai\": \">= 4.0.0\"}", true));

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.chef-remote.url", up);
        // the remote's index files expire at once; its cookbooks stay cached
        settings.setProperty("repo.chef-remote.retrievalCachePeriodSecs", "0");
        program = new RunningProgram(settings, "/api/chef/");
        context = program.boot().getContext();
        chef = context.getBean(ChefAddonImpl.class);
        // url("") ends in "/api/chef/"; removing that leaves the program's root, to which local
        // download paths such as "/chef-local/..." and the "/api/chef/<repo>/api/v1" API links are
        // added.
        root = program.url("").replace("/api/chef/", "");
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        supermarket.close();
    }

    @Test
    void uploadsIndexesAndServesCookbooksOfALocalRepository() throws Exception {
        byte[] apache9 = cookbook("apache2", "1.9.0", "{\"iptables\": \">= 0.0.0\"}", true);
        // The category travels as a query parameter and becomes the chef.category property checked
        // below.
        upload("chef-local", "apache2", "Web", apache9);
        upload("chef-local", "apache2", "Web", cookbook("apache2", "1.10.0", "{\"iptables\": \">= 1.0.0\"}", true));
        upload("chef-local", "iptables", "Networking", cookbook("iptables", "2.0.0", "{}", true));
        index("chef-local", "apache2/1.9.0/apache2-1.9.0.tgz", "apache2/1.10.0/apache2-1.10.0.tgz",
                "iptables/2.0.0/iptables-2.0.0.tgz");
        org.talleto.md.Properties properties = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("chef-local", "apache2/1.9.0/apache2-1.9.0.tgz"));
        assertEquals("Web", properties.getFirst("chef.category"));
        assertEquals("apache2 maintainers", properties.getFirst("chef.maintainer"));
        // Dependencies and platforms are stored as "name:::constraint" values, taken from the
        // metadata.json that cookbook() writes.
        assertEquals("[iptables:::>= 0.0.0]", properties.get("chef.dependencies").toString());
        assertEquals("[ubuntu:::>= 18.04]", properties.get("chef.platforms").toString());

        String api = root + "/api/chef/chef-local/api/v1";
        JsonNode universe = read(program.get("chef-local/universe"));
        // versions in Chef's order: 1.10.0 after 1.9.0
        assertEquals(List.of("1.9.0", "1.10.0"), names(universe.get("apache2")));
        JsonNode apache11 = universe.get("apache2").get("1.10.0");
        // a local cookbook downloads from its file
        assertEquals(root + "/chef-local/apache2/1.10.0/apache2-1.10.0.tgz", apache11.get("download_url").getTextValue());
        assertEquals(api, apache11.get("location_path").getTextValue());
        assertEquals("opscode", apache11.get("location_type").getTextValue());
        assertEquals(">= 1.0.0", apache11.get("dependencies").get("iptables").getTextValue());

        JsonNode list = read(program.get("chef-local/api/v1/cookbooks"));
        // The total counts cookbook names, 2, not the 3 stored versions.
        assertEquals(2, list.get("total").getIntValue());
        assertEquals("apache2", list.get("items").get(0).get("cookbook_name").getTextValue());
        assertEquals(api + "/cookbooks/apache2", list.get("items").get(0).get("cookbook").getTextValue());
        assertEquals("iptables", list.get("items").get(1).get("cookbook_name").getTextValue());
        // The user parameter filters on the maintainer from metadata.json; %20 is the encoded
        // space in "iptables maintainers".
        JsonNode byUser = read(program.get("chef-local/api/v1/cookbooks?user=iptables%20maintainers"));
        assertEquals(1, byUser.get("items").size());
        assertEquals("iptables", byUser.get("items").get(0).get("cookbook_name").getTextValue());

        JsonNode details = read(program.get("chef-local/api/v1/cookbooks/apache2"));
        assertEquals("Web", details.get("category").getTextValue());
        assertEquals(api + "/cookbooks/apache2/versions/1.10.0", details.get("latest_version").getTextValue());
        assertEquals(2, details.get("versions").size());
        // The version is addressed with underscores, 1_9_0, but answered and linked with dots.
        JsonNode version = read(program.get("chef-local/api/v1/cookbooks/apache2/versions/1_9_0"));
        assertEquals("1.9.0", version.get("version").getTextValue());
        // The size is the byte length of the uploaded archive.
        assertEquals(apache9.length, version.get("tarball_file_size").getLongValue());
        assertEquals(">= 0.0.0", version.get("dependencies").get("iptables").getTextValue());
        assertEquals(api + "/cookbooks/apache2/versions/1.9.0/download", version.get("file").getTextValue());
        assertEquals("1.10.0", read(program.get("chef-local/api/v1/cookbooks/apache2/versions/latest"))
                .get("version").getTextValue());

        // The query "apa" matches one of the two cookbooks.
        JsonNode search = read(program.get("chef-local/api/v1/search?q=apa"));
        assertEquals(1, search.get("total").getIntValue());
        assertEquals("apache2", search.get("items").get(0).get("cookbook_name").getTextValue());
        // the download answers a redirect to the stored file, which the client follows
        assertArrayEquals(apache9, program.get("chef-local/api/v1/cookbooks/apache2/versions/1.9.0/download").bytes);
        assertEquals(404, program.get("chef-local/api/v1/cookbooks/apache2/versions/9.9.9/download").status);
        assertEquals(404, program.get("chef-local/api/v1/cookbooks/nothing").status);
        Answer noItems = program.get("chef-local/api/v1/cookbooks?items=0");
        assertEquals(400, noItems.status);
        // items=0 is refused with 400 and the INVALID_DATA code in the body.
        assertTrue(noItems.text.contains("INVALID_DATA"), noItems.text);
    }

    @Test
    void deletesACookbookVersionWithDeletePermission() throws Exception {
        // A null category sends no category parameter.
        upload("chef-local2", "iptables", null, cookbook("iptables", "2.0.0", "{}", true));
        index("chef-local2", "iptables/2.0.0/iptables-2.0.0.tgz");

        // A null user makes the call anonymous, and it is refused with 403 and FORBIDDEN.
        Answer anonymous = program.call("DELETE", "chef-local2/api/v1/cookbooks/iptables/2_0_0", null, null);
        assertEquals(403, anonymous.status);
        assertTrue(anonymous.text.contains("FORBIDDEN"), anonymous.text);
        // The "deployer" user may delete; afterwards the version is gone, and a second delete
        // answers 404 with the stated message.
        assertEquals(200, program.call("DELETE", "chef-local2/api/v1/cookbooks/iptables/2_0_0", null, "deployer").status);
        assertEquals(404, program.get("chef-local2/api/v1/cookbooks/iptables/versions/2.0.0").status);
        Answer again = program.call("DELETE", "chef-local2/api/v1/cookbooks/iptables/2_0_0", null, "deployer");
        assertEquals(404, again.status);
        assertTrue(again.text.contains("Resource does not exist."), again.text);
    }

    @Test
    void cookbooksAreDeployedToLocalRepositoriesWithTheirMetadataJson() throws Exception {
        // metadata.rb alone: the version is read from metadata.json only
        Answer rbOnly = upload("chef-local", "legacy", null, cookbook("legacy", "0.1.0", "{}", false));
        // An archive with metadata.rb only is refused with 400 and INVALID_CONTENT.
        assertEquals(400, rbOnly.status);
        assertTrue(rbOnly.text.contains("INVALID_CONTENT"), rbOnly.text);
        // the refused upload leaves no copy in the temp folder
        assertArrayEquals(new String[0],
                ArtifactoryHome.get().getTempWorkDir().list((dir, file) -> file.startsWith("legacy-")));
        byte[] apache = cookbook("apache2", "1.0.0", "{}", true);
        // An anonymous upload to the local repository is refused with 403.
        assertEquals(403, program.send("POST", "chef-local/api/v1/cookbooks/apache2.tgz", apache, null, TGZ).status);
        // Uploads to the remote are refused with UNSUPPORTED_OPERATION.
        Answer remote = upload("chef-remote", "apache2", null, apache);
        assertEquals(400, remote.status);
        assertTrue(remote.text.contains("UNSUPPORTED_OPERATION"), remote.text);
        // the virtual deploys into its default deployment repository; its cookbooks are deleted there only
        assertEquals(201, upload("chef-virtual", "apache2", null, apache).status);
        // The stored path is "<name>/<version>/<name>-<version>.tgz", built from the archive's
        // metadata.
        assertTrue(context.getBean(InternalRepositoryService.class)
                .exists(RepoPathFactory.create("chef-local", "apache2/1.0.0/apache2-1.0.0.tgz")));
        assertFalse(context.getBean(InternalRepositoryService.class)
                .exists(RepoPathFactory.create("chef-local", "legacy/0.1.0/legacy-0.1.0.tgz")));
        // only the file's extension is taken off its name
        assertEquals(201, upload("chef-local", "backup_tgz", null, cookbook("backup_tgz", "1.0.0", "{}", true)).status);
        assertTrue(context.getBean(InternalRepositoryService.class)
                .exists(RepoPathFactory.create("chef-local", "backup_tgz/1.0.0/backup_tgz-1.0.0.tgz")));
        assertEquals(400, program.call("DELETE", "chef-virtual/api/v1/cookbooks/apache2/1_0_0", null, "admin").status);
        // npm-local is not a cookbook repository, so its universe answers 400.
        assertEquals(400, program.get("npm-local/universe").status);
    }

    @Test
    void servesTheSupermarketThroughTheRemoteRepository() throws Exception {
        String api = root + "/api/chef/chef-remote/api/v1";
        // The first universe request reaches the stub once; the counts checked below include it.
        JsonNode universe = read(program.get("chef-remote/universe"));
        JsonNode nginx = universe.get("nginx").get("3.0.0");
        // The download URL is rewritten from the stub's address to the remote's own API under the
        // program's root.
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0/download", nginx.get("download_url").getTextValue());
        assertEquals(api, nginx.get("location_path").getTextValue());
        assertEquals(">= 4.0.0", nginx.get("dependencies").get("ohai").getTextValue());

        JsonNode list = read(program.get("chef-remote/api/v1/cookbooks"));
        assertEquals(1, list.get("total").getIntValue());
        assertEquals(api + "/cookbooks/nginx", list.get("items").get(0).get("cookbook").getTextValue());
        JsonNode details = read(program.get("chef-remote/api/v1/cookbooks/nginx"));
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0", details.get("latest_version").getTextValue());
        // The download total of 7 passes through from the stub's cookbook details unchanged.
        assertEquals(7, details.get("metrics").get("downloads").get("total").getIntValue());
        JsonNode version = read(program.get("chef-remote/api/v1/cookbooks/nginx/versions/3_0_0"));
        assertEquals(api + "/cookbooks/nginx", version.get("cookbook").getTextValue());
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0/download", version.get("file").getTextValue());
        assertEquals("nginx", read(program.get("chef-remote/api/v1/search?q=ngi")).get("items").get(0)
                .get("cookbook_name").getTextValue());
        byte[] tarball = supermarket.hosted.get("/api/v1/cookbooks/nginx/versions/3.0.0/download");
        assertArrayEquals(tarball, program.get("chef-remote/api/v1/cookbooks/nginx/versions/3.0.0/download").bytes);

        // index files expire (the cache period is 0), a cookbook stays in the cache
        program.get("chef-remote/universe");
        program.get("chef-remote/api/v1/cookbooks");
        assertArrayEquals(tarball, program.get("chef-remote/api/v1/cookbooks/nginx/versions/3.0.0/download").bytes);
        // Worked count: the universe and the list are each fetched twice (the first reads above,
        // then the two reads just made), while the download is fetched once and the second
        // download is served from the cache.
        assertEquals(2, supermarket.hits.get("/universe").get());
        assertEquals(2, supermarket.hits.get("/api/v1/cookbooks?start=0&items=100&order=NAME").get());
        assertEquals(1, supermarket.hits.get("/api/v1/cookbooks/nginx/versions/3.0.0/download").get());
        // The cached cookbook is stored with a .tar.gz name in chef-remote-cache, unlike the local
        // .tgz, and the remote list is cached as .chef/cookbooks.json.
        assertTrue(context.getBean(InternalRepositoryService.class)
                .exists(RepoPathFactory.create("chef-remote-cache", "nginx/3.0.0/nginx-3.0.0.tar.gz")));
        assertTrue(context.getBean(InternalRepositoryService.class)
                .exists(RepoPathFactory.create("chef-remote-cache", ".chef/cookbooks.json")));

        // a cached cookbook that the Supermarket no longer lists stays in the universe
        index("chef-remote-cache", "nginx/3.0.0/nginx-3.0.0.tar.gz");
        supermarket.hosted.put("/universe", json("{'redis':{}}"));
        universe = read(program.get("chef-remote/universe"));
        // Here the upstream's entry comes first and the cached cookbook after it, still pointing
        // at the remote's download URL.
        assertEquals(List.of("redis", "nginx"), names(universe));
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0/download",
                universe.get("nginx").get("3.0.0").get("download_url").getTextValue());
    }

    @Test
    void mergesLocalAndRemoteCookbooksInTheVirtual() throws Exception {
        byte[] apache = cookbook("apache2", "1.0.0", "{}", true);
        upload("chef-local", "apache2", null, apache);
        upload("chef-local2", "iptables", null, cookbook("iptables", "2.0.0", "{}", true));
        index("chef-local", "apache2/1.0.0/apache2-1.0.0.tgz");
        index("chef-local2", "iptables/2.0.0/iptables-2.0.0.tgz");

        String api = root + "/api/chef/chef-virtual/api/v1";
        JsonNode universe = read(program.get("chef-virtual/universe"));
        // The virtual combines the cookbooks of chef-local, chef-local2 and the remote into one
        // universe.
        assertEquals(List.of("apache2", "iptables", "nginx"), names(universe));
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0/download",
                universe.get("nginx").get("3.0.0").get("download_url").getTextValue());
        JsonNode list = read(program.get("chef-virtual/api/v1/cookbooks"));
        assertEquals(3, list.get("total").getIntValue());
        assertEquals(List.of("apache2", "iptables", "nginx"), cookbookNames(list));
        assertEquals(api + "/cookbooks/nginx", list.get("items").get(2).get("cookbook").getTextValue());
        // Paging with start=1 and items=1 returns the second of the three cookbooks.
        assertEquals(List.of("iptables"), cookbookNames(read(program.get("chef-virtual/api/v1/cookbooks?start=1&items=1"))));
        assertEquals(List.of(api + "/cookbooks/nginx/versions/3.0.0"),
                names(read(program.get("chef-virtual/api/v1/cookbooks/nginx")).get("versions")));
        assertEquals("1.0.0", read(program.get("chef-virtual/api/v1/cookbooks/apache2/versions/1_0_0"))
                .get("version").getTextValue());
        assertEquals(api + "/cookbooks/nginx/versions/3.0.0/download",
                read(program.get("chef-virtual/api/v1/cookbooks/nginx/versions/3_0_0")).get("file").getTextValue());
        assertArrayEquals(apache, program.get("chef-virtual/api/v1/cookbooks/apache2/versions/1.0.0/download").bytes);
        assertArrayEquals(supermarket.hosted.get("/api/v1/cookbooks/nginx/versions/3.0.0/download"),
                program.get("chef-virtual/api/v1/cookbooks/nginx/versions/3.0.0/download").bytes);
        assertEquals(404, program.get("chef-virtual/api/v1/cookbooks/nothing/versions/1.0.0/download").status);

        // the virtual's cookbooks index, recalculated when a member changes, is what its list serves then
        chef.calculateVirtualRepoMetadata("chef-local2", "http://example.com/");
        RepoPath cached = RepoPathFactory.create("chef-virtual", ".chef/cookbooks.json");
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        for (int i = 0; i < 100 && !repositories.exists(cached); i++) {
            Thread.sleep(50);
        }
        assertTrue(repositories.exists(cached));
        // With the stub's list entry removed, the list below can only come from the virtual's
        // stored index.
        supermarket.hosted.remove("/api/v1/cookbooks?start=0&items=100&order=NAME");
        assertEquals(List.of("apache2", "iptables", "nginx"), cookbookNames(read(program.get("chef-virtual/api/v1/cookbooks"))));
    }

    @Test
    void reindexNeedsManageOnAChefLocalRepository() throws Exception {
        // stored as files (their storage events reach the default add-on only), then reindexed
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        // The path "any/apache2.tgz" does not follow the name/version layout, and the add-on still
        // indexes the file from its contents.
        repositories.deploy(RepoPathFactory.create("chef-local", "any/apache2.tgz"),
                new java.io.ByteArrayInputStream(cookbook("apache2", "1.0.0", "{}", true)));
        repositories.deploy(RepoPathFactory.create("chef-local", "broken.tgz"),
                new java.io.ByteArrayInputStream("not a cookbook".getBytes(StandardCharsets.UTF_8)));
        chef.recalculateAll("chef-local", false);
        PropertiesService properties = context.getBean(PropertiesService.class);
        assertEquals("1.0.0", properties.getProperties(RepoPathFactory.create("chef-local", "any/apache2.tgz"))
                .getFirst("chef.version"));
        // The file that is not a cookbook archive ends up with no properties at all.
        assertTrue(properties.getProperties(RepoPathFactory.create("chef-local", "broken.tgz")).isEmpty());
        assertEquals("apache2", read(program.get("chef-local/api/v1/cookbooks")).get("items").get(0)
                .get("cookbook_name").getTextValue());

        // Only admin may reindex the local repository; deployer gets 403, the remote and the
        // virtual get 400, a non-cookbook repository gets 400 with the stated message, and an
        // unknown key gets 404.
        assertEquals(200, program.call("POST", "chef-local/reindex", "", "admin", TGZ).status);
        assertEquals(403, program.call("POST", "chef-local/reindex", "", "deployer", TGZ).status);
        assertEquals(400, program.call("POST", "chef-remote/reindex", "", "admin", TGZ).status);
        assertEquals(400, program.call("POST", "chef-virtual/reindex", "", "admin", TGZ).status);
        Answer npm = program.call("POST", "npm-local/reindex", "", "admin", TGZ);
        assertEquals(400, npm.status);
        assertTrue(npm.text.contains("doesn't handle chef requests"), npm.text);
        assertEquals(404, program.call("POST", "nothing/reindex", "", "admin", TGZ).status);
    }

    @Test
    void showsTheDetailsOfACookbook() throws Exception {
        upload("chef-local", "apache2", null, cookbook("apache2", "1.0.0", "{\"iptables\": \"~> 2.0\"}", true));
        // The details are read from the metadata.json inside the stored archive.
        ChefCookbookInfo info = chef.getChefCookbookInfo(
                RepoPathFactory.create("chef-local", "apache2/1.0.0/apache2-1.0.0.tgz"));
        assertEquals("apache2", info.getName());
        assertEquals("1.0.0", info.getVersion());
        assertEquals("Installs apache2", info.getDescription());
        assertEquals("Apache-2.0", info.getLicense());
        assertEquals("apache2 maintainers", info.getMaintainer());
        assertEquals("https://example.com/apache2", info.getSourceUrl());
        assertEquals(Map.of("iptables", "~> 2.0"), info.getDependencies());
        assertEquals(Map.of("ubuntu", ">= 18.04"), info.getPlatforms());
        // A .tar.gz name counts as a cookbook file and a .zip name does not.
        assertTrue(chef.isChefCookbookFile("apache2-1.0.0.tar.gz"));
        assertFalse(chef.isChefCookbookFile("apache2-1.0.0.zip"));
    }

    private Answer upload(String repoKey, String name, String category, byte[] cookbook) throws IOException {
        // The answer is returned unchecked, so that callers can assert refusals as well as
        // successes.
        return program.send("POST", repoKey + "/api/v1/cookbooks/" + name + ".tgz"
                + (category == null ? "" : "?category=" + category), cookbook, "admin", TGZ);
    }

    /**
     * Hands the stored cookbooks to the add-on as the storage interceptor does, and waits for their index.
     */
    private void index(String repoKey, String... paths) throws Exception {
        // Every path is handed to the add-on before any waiting starts; each wait then polls for
        // up to 200 × 50 ms, that is 10 s.
        InternalRepositoryService repositories = context.getBean(InternalRepositoryService.class);
        PropertiesService properties = context.getBean(PropertiesService.class);
        for (String path : paths) {
            chef.addCookbook(repositories.getFileInfo(RepoPathFactory.create(repoKey, path)));
        }
        for (String path : paths) {
            RepoPath repoPath = RepoPathFactory.create(repoKey, path);
            // the indexer writes the properties one by one, the platforms last
            for (int i = 0; i < 200 && properties.getProperties(repoPath).getFirst("chef.platforms") == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(properties.getProperties(repoPath).getFirst("chef.platforms"), path);
        }
    }

    private static JsonNode read(Answer answer) throws IOException {
        // The status is checked first, so a failure shows the body instead of a parse error; the
        // parser is the older Jackson ObjectMapper.
        assertEquals(200, answer.status, answer.text);
        return new ObjectMapper().readTree(answer.text);
    }

    /**
     * The field names of an object, or the texts of an array.
     */
    private static List<String> names(JsonNode node) {
        List<String> names = new ArrayList<>();
        // Field names come back in the order the JSON object holds them, which the ordered
        // assertions on universe names rely on.
        if (node.isArray()) {
            node.forEach(element -> names.add(element.getTextValue()));
        } else {
            node.getFieldNames().forEachRemaining(names::add);
        }
        return names;
    }

    private static List<String> cookbookNames(JsonNode list) {
        List<String> names = new ArrayList<>();
        list.get("items").forEach(item -> names.add(item.get("cookbook_name").getTextValue()));
        return names;
    }

    private static byte[] json(String singleQuoted) {
        // Every single quote becomes a double quote, so {'a':1} becomes {"a":1}; a value cannot
        // contain a quote of its own.
        return singleQuoted.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A cookbook archive as the Chef tools make it: name/metadata.json (or only name/metadata.rb) and a recipe, at a
     * fixed entry time.
     */
    static byte[] cookbook(String name, String version, String dependencies, boolean metadataJson) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream at the end of the try also closes the gzip stream, which writes
        // the archive's end and the gzip trailer into bytes.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            // Without metadata.json the archive holds only metadata.rb and the recipe, which is
            // the case the upload refuses.
            if (metadataJson) {
                // The dependencies text is put into the JSON as it is, so it must itself be a JSON
                // object such as {} or {"x": ">= 1.0.0"}.
                entry(tar, name + "/metadata.json", "{\"name\": \"" + name + "\", \"version\": \"" + version
                        + "\", \"description\": \"Installs " + name + "\", \"maintainer\": \"" + name
                        + " maintainers\", \"license\": \"Apache-2.0\", \"source_url\": \"https://example.com/" + name
                        + "\", \"platforms\": {\"ubuntu\": \">= 18.04\"}, \"dependencies\": " + dependencies
                        + ", \"recipes\": {}, \"long_description\": \"\"}");
            }
            entry(tar, name + "/metadata.rb", "name '" + name + "'\nversion '" + version + "'\n");
            entry(tar, name + "/recipes/default.rb", "log 'hello from " + name + "'\n");
        }
        // Read only after the try block has closed the streams; reading inside the block would
        // give an unfinished archive.
        return bytes.toByteArray();
    }
}
