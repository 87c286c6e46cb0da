package org.talleto.addon.nuget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.wicket.behavior.AbstractAjaxBehavior;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.nuget.web.NuGetVirtualRepoConfigPanel;
import org.talleto.addon.nuget.web.NuPkgIconPanel;
import org.talleto.addon.nuget.web.NuPkgInfoPanel;
import org.talleto.addon.nuget.web.dist.NuGetDistributionManagementPanel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.nuget.NuMetaData;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The NuGet jobs as the program serves them: the v2 feed at /api/nuget/<repo>/, v3 at /api/nuget/v3/<repo>/, a NuGet
 * feed that the test serves on 127.0.0.1 behind the remote. Indexing a pushed package (its nuget.* properties and the feed's package cache) sits behind the licence check (the core's
 * storage interceptor reaches it through addonByType), so the tests run it on NuGetAddonImpl taken from the context,
 * as the interceptor would hand it the stored file.
 */
class NuGetJobsTest {

    private static final String BOUNDARY = "nuget-test-boundary";

    @TempDir
    File home;

    private UpstreamServer feed;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositories;
    private NuGetAddonImpl nuget;

    @BeforeEach
    void start() throws Exception {
        feed = new UpstreamServer(exchange -> exchange.getRequestURI().getPath(), path -> 404);
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.nuget-remote.url", feed.url());
        program = new RunningProgram(settings, "/api/nuget/");
        context = program.boot().getContext();
        repositories = context.getBean(InternalRepositoryService.class);
        nuget = context.getBean(NuGetAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        feed.close();
    }

    @Test
    void pushedPackagesAreIndexedAndListedInTheV2Feed() throws Exception {
        pushAndIndex("nuget-local", "Demo.Lib", "1.0.0", "A demo library", "");
        pushAndIndex("nuget-local", "Demo.Lib", "1.1.0-beta", "A demo library, beta", "");
        pushAndIndex("nuget-local", "Other.Tool", "2.0.0", "Another tool",
                "<dependencies><group targetFramework=\"net45\"><dependency id=\"Demo.Lib\" version=\"1.0.0\"/>"
                        + "</group></dependencies>");
        org.talleto.md.Properties properties = context.getBean(PropertiesService.class)
                .getProperties(RepoPathFactory.create("nuget-local", "Other.Tool/Other.Tool.2.0.0.nupkg"));
        assertEquals("Other.Tool", properties.getFirst("nuget.id"));
        assertEquals("Demo.Lib:1.0.0:net45", properties.getFirst("nuget.dependency"));

        String packages = program.get("nuget-local/Packages()").text;
        assertTrue(packages.startsWith("<?xml"), packages);
        assertTrue(packages.contains("<d:Id>Other.Tool</d:Id>") && packages.contains("<d:Version>1.1.0-beta</d:Version>"),
                packages);
        assertEquals("3", program.get("nuget-local/Packages()/$count").text);
        // the feed's query options
        String latest = program.get("nuget-local/Packages()?$filter=IsLatestVersion&$orderby=Id").text;
        assertEquals(2, count(latest, "<entry>"), latest);
        assertFalse(latest.contains("1.1.0-beta"), latest);

        String byId = program.get("nuget-local/FindPackagesById()?id='Demo.Lib'").text;
        assertEquals(2, count(byId, "<entry>"), byId);
        String entry = program.get("nuget-local/Packages(Id='Other.Tool',Version='2.0.0')").text;
        assertTrue(entry.contains("<d:Dependencies>Demo.Lib:1.0.0:net45</d:Dependencies>"), entry);
        assertEquals(404, program.get("nuget-local/Packages(Id='Other.Tool',Version='9.9.9')").status);
    }

    @Test
    void searchLeavesOutPrereleasesUnlessAskedFor() throws Exception {
        pushAndIndex("nuget-local", "Demo.Lib", "1.0.0", "A demo library", "");
        pushAndIndex("nuget-local", "Demo.Lib", "1.1.0-beta", "A demo library, beta", "");
        pushAndIndex("nuget-local", "Other.Tool", "2.0.0", "Another tool", "");

        String stable = program.get("nuget-local/Search()?searchTerm='demo'&includePrerelease=false").text;
        assertEquals(1, count(stable, "<entry>"), stable);
        assertTrue(stable.contains("<d:Version>1.0.0</d:Version>"), stable);
        assertEquals("2", program.get("nuget-local/Search()/$count?searchTerm='demo'&includePrerelease=true").text);
        // the description is searched too
        assertTrue(program.get("nuget-local/Search()?searchTerm='another'").text.contains("<d:Id>Other.Tool</d:Id>"));
        // GetUpdates: the newest version above the one the client has
        String updates = program.get("nuget-local/GetUpdates()?packageIds='Demo.Lib'&versions='0.9'"
                + "&includePrerelease=true&includeAllVersions=false").text;
        assertEquals(1, count(updates, "<entry>"), updates);
        assertTrue(updates.contains("1.1.0-beta"), updates);
        // a hyphen in the build metadata makes no prerelease, in v2 and v3
        pushAndIndex("nuget-local", "Meta.Lib", "1.0.0+build-5", "d", "");
        String built = program.get("nuget-local/Search()?searchTerm='meta'&includePrerelease=false"
                + "&$filter=IsLatestVersion").text;
        assertTrue(built.contains("<d:Version>1.0.0+build-5</d:Version>")
                && built.contains("<d:IsPrerelease m:type=\"Edm.Boolean\">false</d:IsPrerelease>"), built);
        assertTrue(program.get("v3/nuget-local/query?q=meta&semVerLevel=2.0.0").text.contains("\"version\":\"1.0.0+build-5\""));
    }

    @Test
    void packagesAreDownloadedAndAVersionDeleted() throws Exception {
        byte[] first = pushAndIndex("nuget-local", "Demo.Lib", "1.0.0", "A demo library", "");
        pushAndIndex("nuget-local", "Demo.Lib", "1.1.0-beta", "A demo library, beta", "");

        assertArrayEquals(first, program.get("nuget-local/Download/Demo.Lib/1.0.0").bytes);
        assertArrayEquals(first, program.get("nuget-local/package/Demo.Lib/1.0.0").bytes);
        assertEquals(404, program.get("nuget-local/Download/Demo.Lib/3.0.0").status);

        RepoPath path = RepoPathFactory.create("nuget-local", "Demo.Lib/Demo.Lib.1.0.0.nupkg");
        // anonymous users may not delete
        assertEquals(403, program.call("DELETE", "nuget-local/Demo.Lib/1.0.0", null, null).status);
        Answer deleted = program.call("DELETE", "nuget-local/Demo.Lib/1.0.0", null, "deployer");
        assertEquals(200, deleted.status, deleted.text);
        nuget.removeNuPkgFromRepoCache(path, "Demo.Lib", "1.0.0");
        assertFalse(repositories.exists(path));
        assertEquals(404, program.get("nuget-local/Download/Demo.Lib/1.0.0").status);
        assertEquals(1, count(program.get("nuget-local/FindPackagesById()?id='Demo.Lib'").text, "<entry>"));
        assertEquals(404, program.call("DELETE", "nuget-local/Demo.Lib/1.0.0", null, "deployer").status);
    }

    @Test
    void pushesAreRefusedWithoutAPackageOrPermission() throws Exception {
        Answer noNuspec = push("nuget-local", zip("readme.txt", "no nuspec"), "deployer");
        assertEquals(400, noNuspec.status);
        assertEquals("Invalid NuGet package: no .nuspec file at the root of the package", noNuspec.text);
        Answer noVersion = push("nuget-local", zip("Bad.nuspec", "<package><metadata><id>Bad</id></metadata></package>"),
                "deployer");
        assertEquals(400, noVersion.status);
        assertEquals(403, push("nuget-local", nupkg("Demo.Lib", "1.0.0", "d", ""), null).status);
        // only local repositories take pushes
        Answer toRemote = push("nuget-remote", nupkg("Demo.Lib", "1.0.0", "d", ""), "deployer");
        assertEquals(400, toRemote.status);
        assertEquals("This operation can only be performed on local repositories.", toRemote.text);
    }

    @Test
    void theApiKeyHeaderAuthenticatesNuGetClients() throws Exception {
        byte[] nupkg = nupkg("Demo.Lib", "1.0.0", "d", "");
        // "user:password", as given, or already in Base64
        assertEquals(201, program.send("PUT", "nuget-local/", multipart(nupkg), null, contentType(),
                "X-NuGet-ApiKey: deployer:deployer").status);
        String encoded = Base64.getEncoder().encodeToString("deployer:deployer".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, program.send("PUT", "nuget-local/api/v2/package", multipart(nupkg("Other.Tool", "2.0.0", "d",
                "")), null, contentType(), "X-NuGet-ApiKey: " + encoded).status);
        assertEquals(401, program.send("PUT", "nuget-local/", multipart(nupkg), null, contentType(),
                "X-NuGet-ApiKey: deployer:wrong").status);
        assertTrue(repositories.exists(RepoPathFactory.create("nuget-local", "Other.Tool/Other.Tool.2.0.0.nupkg")));
    }

    @Test
    void theV3ApiAnswersFromTheIndexedPackages() throws Exception {
        pushAndIndex("nuget-local", "Demo.Lib", "1.0.0", "A demo library", "");
        pushAndIndex("nuget-local", "Demo.Lib", "1.1.0-beta", "A demo library, beta", "");
        pushAndIndex("nuget-local", "Other.Tool", "2.0.0", "Another tool", "");
        String v3 = program.url("v3/nuget-local");

        String index = program.get("v3/nuget-local/index.json").text;
        assertTrue(index.contains("{\"@id\":\"" + v3 + "/query\",\"@type\":\"SearchQueryService\"}"), index);
        assertTrue(index.contains("{\"@id\":\"" + v3 + "/registration/\",\"@type\":\"RegistrationsBaseUrl\"}"), index);

        String registration = program.get("v3/nuget-local/registration/demo.lib/index.json").text;
        assertTrue(registration.contains("\"@id\":\"" + v3 + "/registration/demo.lib/index.json\""), registration);
        assertTrue(registration.contains("\"lower\":\"1.0.0\",\"upper\":\"1.1.0-beta\""), registration);
        assertTrue(registration.contains("\"packageContent\":\"" + program.url("nuget-local/Download/Demo.Lib/1.0.0")
                + "\""), registration);
        assertEquals(404, program.get("v3/nuget-local/registration/missing/index.json").status);

        String search = program.get("v3/nuget-local/query?q=demo&prerelease=true").text;
        assertTrue(search.startsWith("{\"totalHits\":1,"), search);
        assertTrue(search.contains("\"version\":\"1.1.0-beta\",\"description\""), search);
        assertTrue(search.contains("\"id\":\"Demo.Lib\"}"), search);
        assertEquals(2, count(search, "\"downloads\""), search);
        assertTrue(program.get("v3/nuget-local/query?q=demo").text.contains("\"version\":\"1.0.0\",\"description\""));
        String page = program.get("v3/nuget-local/query?q=&skip=1&take=1").text;
        assertTrue(page.startsWith("{\"totalHits\":2,") && page.contains("\"id\":\"Other.Tool\"}")
                && !page.contains("Demo.Lib"), page);
    }

    @Test
    void packageIdsAndVersionsAreCompleted() throws Exception {
        pushAndIndex("nuget-local", "Demo.Lib", "1.10.0", "d", "");
        pushAndIndex("nuget-local", "Demo.Lib", "1.9.0", "d", "");
        pushAndIndex("nuget-local", "Demo.Lib", "2.0.0-rc.1", "d", "");
        pushAndIndex("nuget-local", "Other.Tool", "2.0.0", "d", "");

        assertEquals("[\"Demo.Lib\"]", program.get("nuget-local/package-ids?partialId=dem").text);
        assertEquals("[]", program.get("nuget-local/package-ids?partialId=Z").text);
        assertEquals("[\"Demo.Lib\",\"Other.Tool\"]", program.get("nuget-local/package-ids").text);
        assertEquals("[\"1.9.0\",\"1.10.0\"]", program.get("nuget-local/package-versions/Demo.Lib").text);
        assertEquals("[\"1.9.0\",\"1.10.0\",\"2.0.0-rc.1\"]",
                program.get("nuget-local/package-versions/Demo.Lib?includePrerelease=true").text);
    }

    @Test
    void aReindexRunsOnTheQueuedRepository() throws Exception {
        push("nuget-local", nupkg("Demo.Lib", "1.0.0", "d", ""), "deployer");
        push("nuget-local", nupkg("Other.Tool", "2.0.0", "d", ""), "deployer");
        // the REST reindex needs MANAGE, then asks the add-on manager, whose default add-on accepts and indexes nothing
        assertEquals(403, program.call("POST", "nuget-local/reindex", null, "deployer").status);
        Answer accepted = program.call("POST", "nuget-local/reindex", null, "admin");
        assertEquals(202, accepted.status);
        assertEquals("NuGet reindex calculation for repository 'nuget-local' accepted.", accepted.text);
        PropertiesService properties = context.getBean(PropertiesService.class);
        RepoPath last = RepoPathFactory.create("nuget-local", "Other.Tool/Other.Tool.2.0.0.nupkg");
        assertNull(properties.getProperties(last).getFirst("nuget.id"));
        // from behind the licence check: the request queues the virtual's members (and hands the run to the default
        // add-on), the run indexes what they hold
        nuget.requestAsyncReindexNuPkgs("nuget-virtual");
        nuget.executeAsyncReindexNuPkgs();
        long until = System.currentTimeMillis() + 10_000;
        // the digest is the last property indexing sets
        while (properties.getProperties(last).getFirst("nuget.digest") == null && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals("Demo.Lib", properties.getProperties(RepoPathFactory.create("nuget-local",
                "Demo.Lib/Demo.Lib.1.0.0.nupkg")).getFirst("nuget.id"));
        assertEquals("2", program.get("nuget-local/Packages()/$count").text);
    }

    @Test
    void theVirtualMergesItsMembersAndTheRemoteFetchesFromItsFeed() throws Exception {
        byte[] remote = nupkg("Remote.Pkg", "3.0.0", "From the remote", "");
        feed.hosted.put("/api/v2/package/Remote.Pkg/3.0.0", remote);
        String entry = "<entry><id>http://upstream/api/v2/Packages(Id='Remote.Pkg',Version='3.0.0')</id>"
                + "<title type=\"text\">Remote.Pkg</title><content type=\"application/zip\" src=\"http://upstream/x\"/>"
                + "<m:properties><d:Version>3.0.0</d:Version><d:Description>From the remote</d:Description>"
                + "<d:IsLatestVersion m:type=\"Edm.Boolean\">true</d:IsLatestVersion></m:properties></entry>";
        String namespaces = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/"
                + "dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"";
        feed.hosted.put("/api/v2/Search()", ("<feed" + namespaces + "><title type=\"text\">Search</title>"
                + "<link rel=\"self\" title=\"Search\" href=\"Search\"/>" + entry
                + "</feed>").getBytes(StandardCharsets.UTF_8));
        feed.hosted.put("/api/v2/Packages(Id='Remote.Pkg',Version='3.0.0')",
                entry.replace("<entry>", "<entry" + namespaces + ">").getBytes(StandardCharsets.UTF_8));
        // pushed through the virtual into its default deployment repository, and into the second local
        Answer pushed = program.send("PUT", "nuget-virtual/", multipart(nupkg("Demo.Lib", "1.0.0", "d", "")), "deployer",
                contentType());
        assertEquals(201, pushed.status, pushed.text);
        RepoPath first = RepoPathFactory.create("nuget-local", "Demo.Lib/Demo.Lib.1.0.0.nupkg");
        nuget.extractNuPkgInfo(repositories.getFileInfo(first), new BasicStatusHolder(), true);
        byte[] other = pushAndIndex("nuget-local2", "Other.Tool", "2.0.0", "Another tool", "");

        String merged = program.get("nuget-virtual/Search()?searchTerm=''&includePrerelease=false").text;
        assertTrue(merged.contains("<d:Id>Demo.Lib</d:Id>") && merged.contains("<d:Id>Other.Tool</d:Id>"), merged);
        assertTrue(merged.contains("src=\"" + program.url("nuget-virtual/Download/Other.Tool/2.0.0") + "\""), merged);
        assertArrayEquals(other, program.get("nuget-virtual/Download/Other.Tool/2.0.0").bytes);
        // the remote's upstream feed and entry, their links turned to the program's
        assertTrue(merged.contains("<d:Version>3.0.0</d:Version>") && merged.contains("src=\""
                + program.url("nuget-virtual/Download/Remote.Pkg/3.0.0") + "\""), merged);
        String remoteEntry = program.get("nuget-remote/Packages(Id='Remote.Pkg',Version='3.0.0')").text;
        assertTrue(remoteEntry.contains("src=\"" + program.url("nuget-remote/Download/Remote.Pkg/3.0.0") + "\"")
                && remoteEntry.contains("<d:Description>From the remote</d:Description>"), remoteEntry);
        // the remote downloads from its feed's package path and keeps the package in its cache
        assertArrayEquals(remote, program.get("nuget-remote/Download/Remote.Pkg/3.0.0").bytes);
        assertTrue(repositories.exists(RepoPathFactory.create("nuget-remote-cache", "Remote.Pkg.3.0.0.nupkg")));
        assertEquals(400, program.call("DELETE", "nuget-remote/Remote.Pkg/3.0.0", null, "deployer").status);
        // the upstream serves no count, so the remote adds nothing to the virtual's
        assertEquals("1", program.get("nuget-virtual/Search()/$count?searchTerm=''&$skip=1").text);
    }

    @Test
    void thePackageViewShowsTheNuspec() throws Exception {
        pushAndIndex("nuget-local", "Other.Tool", "2.0.0", "Another tool",
                "<dependencies><group targetFramework=\"net45\"><dependency id=\"Demo.Lib\" version=\"1.0.0\"/>"
                        + "</group><group targetFramework=\"net20\"/></dependencies>"
                        + "<frameworkAssemblies><frameworkAssembly assemblyName=\"System.Xml\" targetFramework=\"net45\"/>"
                        + "</frameworkAssemblies>");
        RepoPath path = RepoPathFactory.create("nuget-local", "Other.Tool/Other.Tool.2.0.0.nupkg");
        NuMetaData metadata = nuget.getNutSpecMetaData(path);
        assertEquals("Other.Tool", metadata.getId());
        assertEquals("Jane Doe", metadata.getAuthors());
        assertEquals("Demo.Lib", metadata.getDependencies().get(0).getId());
        assertEquals("net45", metadata.getDependencies().get(0).getTargetFramework());
        assertEquals("-", metadata.getDependencies().get(1).getId());
        assertEquals("System.Xml", metadata.getFrameworkAssemblies().get(0).getAssemblyName());

        WicketRequest.run(context, () -> {
            NuPkgInfoPanel panel = new NuPkgInfoPanel("nuget", path);
            assertNotNull(panel.get("dependenciesPanel"));
            assertFalse(panel.get("emptyLabel") instanceof org.apache.wicket.markup.html.basic.Label);
            NuPkgInfoPanel broken = new NuPkgInfoPanel("nuget", RepoPathFactory.create("nuget-local", "missing.nupkg"));
            assertEquals("Not displaying NuPkg info tab: unable to assemble package spec (broken package?).",
                    broken.get("emptyLabel").getDefaultModelObjectAsString());
        });
    }

    @Test
    void theSetUpSnippetsNameTheFeed() throws Exception {
        WicketRequest.run(context, () -> {
            String local = new NuGetDistributionManagementPanel("setup", RepoPathFactory.create("nuget-local", ""))
                    .get("distributionManagementContainer").getDefaultModelObjectAsString();
            assertTrue(local.contains("nuget sources Add -Name Artifactory -Source http://localhost/context/api/nuget/nuget-local\n"),
                    local);
            assertTrue(local.contains("nuget push mypackage.1.0.0.nupkg -Source http://localhost/context/api/nuget/nuget-local"),
                    local);
            // a remote's cache names the remote's feed, and no push
            String cache = new NuGetDistributionManagementPanel("setup",
                    RepoPathFactory.create("nuget-remote-cache", "")).get("distributionManagementContainer")
                    .getDefaultModelObjectAsString();
            assertTrue(cache.endsWith("-Source http://localhost/context/api/nuget/nuget-remote"), cache);
            String virtualSetUp = new NuGetDistributionManagementPanel("setup",
                    RepoPathFactory.create("nuget-virtual", "")).get("distributionManagementContainer")
                    .getDefaultModelObjectAsString();
            assertTrue(virtualSetUp.endsWith("-Source http://localhost/context/api/nuget/nuget-virtual"), virtualSetUp);
            // the virtual's NuGet section: its URL label comes from the (default) NuGet web add-on
            NuGetVirtualRepoConfigPanel virtual = new NuGetVirtualRepoConfigPanel("nuget",
                    context.getBean(InternalRepositoryService.class).virtualRepoDescriptorByKey("nuget-virtual"));
            assertFalse(virtual.get("form:nuGetBorder:nuGetRepoUrlLabel").isVisible());
        });
    }

    @Test
    void thePackageViewRendersTheNuspec() throws Exception {
        byte[] nupkg = zip("Shown.Pkg.nuspec", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<package xmlns=\"http://schemas.microsoft.com/packaging/2010/07/nuspec.xsd\"><metadata>"
                + "<id>Shown.Pkg</id><version>1.2.0</version><authors>Jane Doe</authors><owners>Acme</owners>"
                + "<projectUrl>http://example.com/shown</projectUrl><iconUrl>http://example.com/shown.png</iconUrl>"
                + "<requireLicenseAcceptance>false</requireLicenseAcceptance><description>Shown in the UI</description>"
                + "<dependencies><dependency id=\"Demo.Lib\" version=\"1.0.0\"/></dependencies>"
                + "<frameworkAssemblies><frameworkAssembly assemblyName=\"System.Xml\" targetFramework=\"net45\"/>"
                + "</frameworkAssemblies><references><reference file=\"Shown.dll\"/></references></metadata>"
                + "<files><file src=\"bin/Shown.dll\" target=\"lib/net45\"/></files></package>");
        assertEquals(201, push("nuget-local", nupkg, "deployer").status);
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new NuPkgInfoPanel("nuget",
                    RepoPathFactory.create("nuget-local", "Shown.Pkg/Shown.Pkg.1.2.0.nupkg")));
            String page = tester.getLastResponseAsString();
            for (String shown : new String[]{"href=\"http://example.com/shown\"", ">Shown.Pkg<", ">1.2.0<", ">Acme<",
                    "Shown in the UI", ">Demo.Lib<", ">System.Xml<", ">net45<", ">Shown.dll<", ">bin/Shown.dll<",
                    ">lib/net45<"}) {
                assertTrue(page.contains(shown), shown + " in " + page);
            }
            // the icon is loaded by a later request
            NuPkgIconPanel icon = (NuPkgIconPanel) tester.getComponentFromLastRenderedPage(
                    "nuget:fieldPanel:generalBorder:generalBorder_body:packageIconPanel");
            tester.executeBehavior((AbstractAjaxBehavior) icon.getBehaviors().get(0));
            tester.assertContains("src=\"http://example.com/shown.png\"");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void theSetUpSnippetAndTheVirtualsSectionRender() {
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new NuGetDistributionManagementPanel("setup",
                    RepoPathFactory.create("nuget-local", "")));
            tester.assertContains("nuget push mypackage.1.0.0.nupkg -Source http://localhost/context/api/nuget/nuget-local");
            // the virtual's NuGet section, its check box bound to the saved setting
            VirtualRepoDescriptor virtual = repositories.virtualRepoDescriptorByKey("nuget-virtual");
            virtual.setEnableNuGetSupport(true);
            tester.startComponentInPage(new NuGetVirtualRepoConfigPanel("nuget", virtual));
            tester.assertContains("checked=\"checked\"");
            tester.assertInvisible("nuget:form:nuGetBorder:nuGetRepoUrlLabel");
        } finally {
            tester.destroy();
        }
    }

    /**
     * Pushes the package, then indexes the stored file from behind the licence check.
     */
    private byte[] pushAndIndex(String repo, String id, String version, String description, String extra)
            throws IOException {
        byte[] nupkg = nupkg(id, version, description, extra);
        Answer pushed = push(repo, nupkg, "deployer");
        assertEquals(201, pushed.status, pushed.text);
        RepoPath path = RepoPathFactory.create(repo, id + "/" + id + "." + version + ".nupkg");
        nuget.extractNuPkgInfo(repositories.getFileInfo(path), new BasicStatusHolder(), true);
        return nupkg;
    }

    private Answer push(String repo, byte[] nupkg, String user) throws IOException {
        return program.send("PUT", repo + "/", multipart(nupkg), user, contentType());
    }

    private static String contentType() {
        return "Content-Type: multipart/form-data; boundary=" + BOUNDARY;
    }

    private static byte[] multipart(byte[] nupkg) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"package\"; filename=\"package.nupkg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(nupkg);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    static byte[] nupkg(String id, String version, String description, String extra) throws IOException {
        return zip(id + ".nuspec", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<package xmlns=\"http://schemas.microsoft.com/packaging/2010/07/nuspec.xsd\"><metadata>"
                + "<id>" + id + "</id><version>" + version + "</version><title>" + id + "</title>"
                + "<authors>Jane Doe</authors><owners>Jane Doe</owners>"
                + "<requireLicenseAcceptance>false</requireLicenseAcceptance>"
                + "<description>" + description + "</description><tags>demo sample</tags>" + extra
                + "</metadata></package>");
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] entry : new String[][]{{name, content}, {"lib/net45/readme.txt", "hello"}}) {
                ZipEntry zipEntry = new ZipEntry(entry[0]);
                zipEntry.setTime(1577836800000L);
                zip.putNextEntry(zipEntry);
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
