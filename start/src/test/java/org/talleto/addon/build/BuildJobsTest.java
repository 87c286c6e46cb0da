/*
 * Boots one program for the whole class on a temporary home and drives the build add-on bean
 * directly, checking each outcome through the repository service, HTTP calls or a rendered Wicket
 * panel. A test deploys files to build-local tagged with a build name and number, describes runs
 * with build() so that their checksums match those deployed bytes, and uploads them. That checksum
 * match is how the add-on ties a run's artifacts and dependencies to stored files. The program and
 * its storage outlive each test, so runs and files from earlier tests remain. Every test except
 * the two that call archiveBuild uses build names of its own.
 */
package org.talleto.addon.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildRetention;
import org.jalrenor.build.api.BuildType;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.jalrenor.build.api.dependency.BuildPatternArtifacts;
import org.jalrenor.build.api.dependency.BuildPatternArtifactsRequest;
import org.jalrenor.build.api.dependency.Pattern;
import org.jalrenor.build.api.dependency.PatternArtifact;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.jalrenor.build.api.release.PromotionStatus;
import org.jalrenor.common.archive.ArchiveType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.build.artifacts.ProducedBy;
import org.talleto.addon.build.artifacts.UsedBy;
import org.talleto.addon.build.tabs.EnabledBuildSearchResultsPanel;
import org.talleto.addon.build.tabs.EnabledBuildsTabPanel;
import org.talleto.addon.build.tabs.EnabledModuleInfoTabPanel;
import org.talleto.addon.build.tabs.diff.EnabledBuildDiffTabPanel;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.api.build.diff.BuildsDiffPropertyModel;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.build.diff.BuildsDiff;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.build.BuildRun;
import org.talleto.build.BuildServiceImpl;
import org.talleto.build.InternalBuildService;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.WicketRequest;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The build add-on's jobs on builds that the test uploads (PUT /api/build) with their artifacts and dependencies
 * deployed to the start's build-local. The add-on sits behind the licence check (the core reaches it through
 * addonByType, which answers the core's default add-on), so its jobs run on the add-on bean taken from the context
 * by its own class, and its "Enabled" panels are rendered with a WicketTester.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BuildJobsTest {

    /**
     * A single home for the class, to match the one program booted in start and closed in stop.
     */
    @TempDir
    static File home;

    /**
     * Set once in start and shared by every test, together with the context and beans below.
     */
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private BuildAddonImpl addon;
    private InternalBuildService builds;
    private InternalRepositoryService repositories;

    @BeforeAll
    void start() throws Exception {
        // Starts from the program's default settings and overrides only the home and the extra
        // user.
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // The "nobody" user has an empty permission list; the refusal checks in the artifact,
        // pattern and produced-by tests switch to it.
        settings.setProperty("user.nobody.password", "nobody");
        settings.setProperty("user.nobody.permissions", "");
        // The base "/" is the prefix that the relative paths given to send and call, such as
        // "api/build" or "build-local/...", are resolved under.
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(BuildAddonImpl.class);
        builds = context.getBean(InternalBuildService.class);
        repositories = context.getBean(InternalRepositoryService.class);
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    @BeforeEach
    void asAdmin() {
        // Each test starts as admin, because several tests switch the thread's user to nobody
        // partway through.
        AuthenticationHolder.setUsername("admin");
    }

    @AfterEach
    void clearUser() {
        // Drops whatever user the test ended with, so nobody does not linger on the thread between
        // tests.
        AuthenticationHolder.clear();
    }

    /**
     * UTF-8 fixes the bytes and so the checksums and sizes; "archive jar", for example, is 11
     * bytes, the size resolvesBuildPatternArtifacts expects.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deploys the file to build-local with the run's build.name and build.number properties.
     */
    private void deploy(String path, byte[] content, String buildName, String buildNumber) throws IOException {
        // The ";build.name=...;build.number=..." matrix parameters set those properties on the
        // stored file, and 201 is the created answer; the answer text becomes the failure message.
        RunningProgram.Answer answer = program.send("PUT", "build-local/" + path + ";build.name=" + buildName
                + ";build.number=" + buildNumber, content, "admin");
        assertEquals(201, answer.status, answer.text);
    }

    /**
     * A run started at noon (UTC) of that day of November 2026, of one module with those artifacts (name to content)
     * and dependencies (id to content, in the scopes given).
     */
    private static Build build(String name, String number, int day, Map<String, byte[]> artifacts,
            Map<String, byte[]> dependencies, String... scopes) {
        // The artifacts and dependencies carry SHA-1 and MD5 values computed from the same bytes
        // that deploy stores, so the run's entries match stored files by checksum.
        Build build = new Build();
        build.setName(name);
        build.setNumber(number);
        // "%02d" pads the day to two digits (5 becomes "05"), giving the same text that noon()
        // parses for the same day.
        build.setStarted(String.format("2026-11-%02dT12:00:00.000+0000", day));
        build.setType(BuildType.GENERIC);
        Module module = new Module();
        // The single module's id is "org:<name>:<number>", e.g. "org:use-producer:7", which the
        // produced-by check reads back.
        module.setId("org:" + name + ":" + number);
        List<Artifact> moduleArtifacts = new ArrayList<>();
        artifacts.forEach((fileName, content) -> {
            Artifact artifact = new Artifact();
            artifact.setName(fileName);
            // The type is the text after the last dot, so "app-2.0.jar" gives "jar"; a name
            // without a dot gives lastIndexOf -1 and so the whole name.
            artifact.setType(fileName.substring(fileName.lastIndexOf('.') + 1));
            artifact.setSha1(DigestUtils.sha1Hex(content));
            artifact.setMd5(DigestUtils.md5Hex(content));
            moduleArtifacts.add(artifact);
        });
        List<Dependency> moduleDependencies = new ArrayList<>();
        dependencies.forEach((id, content) -> {
            Dependency dependency = new Dependency();
            dependency.setId(id);
            // Every dependency gets its own set built from the same scopes; with no scopes passed,
            // the set is empty.
            dependency.setScopes(new HashSet<>(List.of(scopes)));
            dependency.setSha1(DigestUtils.sha1Hex(content));
            dependency.setMd5(DigestUtils.md5Hex(content));
            moduleDependencies.add(dependency);
        });
        module.setArtifacts(moduleArtifacts);
        module.setDependencies(moduleDependencies);
        build.setModules(List.of(module));
        return build;
    }

    private void upload(Build build) throws IOException {
        // The run is serialized with the service's own JSON mapper, and the REST upload answers
        // 204 with no body on success.
        RunningProgram.Answer answer = program.call("PUT", "api/build", BuildServiceImpl.JSON.writeValueAsString(build),
                "admin");
        assertEquals(204, answer.status, answer.text);
    }

    private Set<String> numbers(String buildName) {
        // The numbers are collected as a set, so the assertions do not depend on the order of the
        // runs.
        return builds.searchBuildsByNameInternally(buildName).stream().map(BuildRun::getNumber)
                .collect(Collectors.toSet());
    }

    private static Date noon(int day) {
        // parseBuildTime turns the same started text that build() writes into epoch milliseconds,
        // so noon(4) equals the start of run 4.
        return new Date(org.talleto.build.BuildInfoUtils.parseBuildTime(
                String.format("2026-11-%02dT12:00:00.000+0000", day)));
    }

    @Test
    void discardsOldRunsByCountAndByDateKeepingPromotedAndPinnedOnes() throws Exception {
        // Runs 1 to 4 each deploy their own jar tagged with the run, start on day n, and list that
        // jar as their only artifact.
        for (int n = 1; n <= 4; n++) {
            byte[] jar = bytes("retention app " + n);
            deploy("ret/app-" + n + ".jar", jar, "ret", "" + n);
            Build run = build("ret", "" + n, n, Map.of("app-" + n + ".jar", jar), Map.of());
            // Run 2 alone gets a promotion status, which is what later keeps it through both
            // discards.
            if (n == 2) {
                run.setStatuses(List.of(new PromotionStatus("Released", null, "build-local", run.getStarted(), "admin",
                        null)));
            }
            upload(run);
        }
        // the licence check: the upload of run 5 asks to keep one run, and the core's default add-on discards none
        assertTrue(context.getBean(AddonsManager.class).addonByType(org.talleto.addon.build.BuildAddon.class)
                .isDefault());
        // Run 5 has no artifacts; it only carries the retention settings in its upload.
        Build fifth = build("ret", "5", 5, Map.of(), Map.of());
        BuildRetention keepOne = new BuildRetention(true);
        keepOne.setCount(1);
        fifth.setBuildRetention(keepOne);
        upload(fifth);
        // The REST upload leaves all five runs, as the comment above expects from the core's
        // default add-on.
        assertEquals(Set.of("1", "2", "3", "4", "5"), numbers("ret"));

        // behind the check: keep the 2 newest of the runs neither promoted (2) nor pinned (1), with their artifacts
        BuildRetention byCount = new BuildRetention(true);
        byCount.setCount(2);
        byCount.setBuildNumbersNotToBeDiscarded(List.of("1"));
        assertFalse(addon.discardOldBuilds("ret", byCount, false).hasErrors());
        assertEquals(Set.of("1", "2", "4", "5"), numbers("ret"));
        // Built with true, this retention also removes the dropped run's files: app-3.jar answers
        // 404 while app-4.jar of a kept run still answers 200.
        assertEquals(404, program.call("GET", "build-local/ret/app-3.jar", null, "admin").status);
        assertEquals(200, program.call("GET", "build-local/ret/app-4.jar", null, "admin").status);

        // by date: the runs started before the day of run 4 go (run 2 stays, promoted), their artifacts stay
        BuildRetention byDate = new BuildRetention(false);
        byDate.setMinimumBuildDate(noon(4));
        addon.discardOldBuilds("ret", byDate, false);
        assertEquals(Set.of("2", "4", "5"), numbers("ret"));
        // Built with false, this retention leaves the dropped run's file in place, so app-1.jar
        // still answers 200.
        assertEquals(200, program.call("GET", "build-local/ret/app-1.jar", null, "admin").status);

        // no count and no date: nothing goes
        addon.discardOldBuilds("ret", new BuildRetention(true), false);
        // With neither a count nor a minimum date, the set is the same as after the date discard.
        assertEquals(Set.of("2", "4", "5"), numbers("ret"));
    }

    @Test
    void renamesTheBuildNamePropertyOfTheBuildsArtifacts() throws Exception {
        // Two files carry the name "ren" and the third carries "other", so the rename has
        // something it must leave alone.
        deploy("ren/lib-1.jar", bytes("rename one"), "ren", "1");
        deploy("ren/lib-2.jar", bytes("rename two"), "ren", "2");
        deploy("ren/other.jar", bytes("rename other"), "other", "1");

        addon.renameBuildNameProperty("ren", "shop");
        for (String path : List.of("ren/lib-1.jar", "ren/lib-2.jar")) {
            org.talleto.md.Properties properties = repositories.getProperties(RepoPathFactory.create("build-local",
                    path));
            // Only the build.name value changes to "shop"; the next check shows that build.number
            // keeps "2".
            assertEquals(Set.of("shop"), properties.get("build.name"), path);
        }
        assertEquals(Set.of("2"), repositories.getProperties(RepoPathFactory.create("build-local", "ren/lib-2.jar"))
                .get("build.number"));
        assertEquals(Set.of("other"), repositories.getProperties(RepoPathFactory.create("build-local",
                "ren/other.jar")).get("build.name"));
        // a name no artifact carries renames nothing
        addon.renameBuildNameProperty("ren", "again");
        // After the first rename no file carries "ren", so renaming "ren" again changes nothing
        // and lib-1.jar still says "shop".
        assertEquals(Set.of("shop"), repositories.getProperties(RepoPathFactory.create("build-local",
                "ren/lib-1.jar")).get("build.name"));
    }

    /**
     * Deploys a jar and a pom under arc/org/app/2.0 tagged arc #1 and uploads a run that lists
     * both by file name; the LinkedHashMap keeps the jar before the pom in the module.
     */
    private Build archiveBuild() throws IOException {
        byte[] jar = bytes("archive jar");
        byte[] pom = bytes("<project/>");
        deploy("arc/org/app/2.0/app-2.0.jar", jar, "arc", "1");
        deploy("arc/org/app/2.0/app-2.0.pom", pom, "arc", "1");
        Map<String, byte[]> artifacts = new LinkedHashMap<>();
        artifacts.put("app-2.0.jar", jar);
        artifacts.put("app-2.0.pom", pom);
        Build build = build("arc", "1", 1, artifacts, Map.of());
        upload(build);
        return build;
    }

    @Test
    void givesTheArtifactsOfABuildMappedAndAsAnArchive() throws Exception {
        archiveBuild();
        BuildArtifactsRequest request = new BuildArtifactsRequest();
        request.setBuildName("arc");
        // "LATEST" asks for the newest run of arc rather than a fixed number.
        request.setBuildNumber("LATEST");
        // Worked mapping: "build-local/arc/org/app/2.0/app-2.0.jar" gives $1 = "2.0" and $2 =
        // "app-2.0", hence "jars/2.0/app-2.0.jar"; the pom does not match, so only one value is
        // returned.
        request.setMappings(List.of(new BuildArtifactsMapping("build-local/arc/org/app/(.+)/(.+)\\.jar", "jars/$1/$2.jar")));
        Map<FileInfo, String> mapped = addon.getBuildArtifacts(request);
        assertEquals(List.of("jars/2.0/app-2.0.jar"), new ArrayList<>(mapped.values()));

        // With no mappings, the archive entries keep the files' paths inside the repository.
        request.setMappings(null);
        request.setType(ArchiveType.ZIP);
        File archive = addon.getBuildArtifactsArchive(request);
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(Set.of("arc/org/app/2.0/app-2.0.jar", "arc/org/app/2.0/app-2.0.pom"),
                    zip.stream().map(java.util.zip.ZipEntry::getName).collect(Collectors.toSet()));
            // The entry holds the deployed bytes unchanged, read back as UTF-8 text.
            assertEquals("archive jar", IOUtils.toString(zip.getInputStream(zip.getEntry("arc/org/app/2.0/app-2.0.jar")),
                    StandardCharsets.UTF_8));
        }

        // an output path out of the archive's folder is left out, the others are written
        request.setMappings(List.of(new BuildArtifactsMapping(".+\\.jar", "../outside.jar"),
                new BuildArtifactsMapping(".+\\.pom", "app.pom")));
        // The jar maps to "../outside.jar", which leaves the archive's folder and is dropped, so
        // only the pom's "app.pom" remains.
        try (ZipFile zip = new ZipFile(addon.getBuildArtifactsArchive(request))) {
            assertEquals(List.of("app.pom"), zip.stream().map(java.util.zip.ZipEntry::getName)
                    .collect(Collectors.toList()));
        }

        // an unknown run gives none; a user who may not read builds is refused
        request.setBuildNumber("9");
        // Run 9 of arc does not exist, and both calls answer null instead of throwing.
        assertNull(addon.getBuildArtifacts(request));
        assertNull(addon.getBuildArtifactsArchive(request));
        request.setBuildNumber("1");
        AuthenticationHolder.setUsername("nobody");
        // For a user without build read rights this method throws, while the pattern lookup below
        // answers null in the same case.
        assertThrows(ForbiddenException.class, () -> addon.getBuildArtifacts(request));
    }

    @Test
    void resolvesBuildPatternArtifacts() throws Exception {
        archiveBuild();
        BuildPatternArtifactsRequest request = new BuildPatternArtifactsRequest("arc", "1");
        // The results come back in the order the patterns were added, so index 0 holds the jar
        // pattern and index 1 the zip pattern.
        request.addPattern(new Pattern("build-local:arc/**/*.jar"));
        request.addPattern(new Pattern("build-local:arc/**/*.zip"));
        // The second argument is echoed as the base URL of each resulting artifact.
        BuildPatternArtifacts result = addon.getBuildPatternArtifacts(request, "http://127.0.0.1/base");
        assertEquals("1", result.getBuildNumber());
        List<PatternArtifact> jars = result.getPatternResults().get(0).getPatternArtifacts();
        assertEquals(1, jars.size());
        assertEquals("build-local/arc/org/app/2.0/app-2.0.jar", jars.get(0).getUri());
        assertEquals(DigestUtils.sha1Hex(bytes("archive jar")), jars.get(0).getSha1());
        // 11 is the byte length of "archive jar".
        assertEquals(11, jars.get(0).getSize());
        assertEquals("http://127.0.0.1/base", jars.get(0).getArtifactoryUrl());
        // No zip was deployed, so the second pattern yields an empty list rather than being left
        // out.
        assertTrue(result.getPatternResults().get(1).getPatternArtifacts().isEmpty());

        // an unknown run, or one the user may not read, gives nothing
        assertNull(addon.getBuildPatternArtifacts(new BuildPatternArtifactsRequest("arc", "2"), ""));
        AuthenticationHolder.setUsername("nobody");
        assertNull(addon.getBuildPatternArtifacts(request, ""));
    }

    private static List<String> names(List<? extends BuildsDiffBaseFileModel> models) {
        // The names are sorted so that the assertions do not depend on the order in which the diff
        // lists its items.
        return models.stream().map(BuildsDiffBaseFileModel::getName).sorted().collect(Collectors.toList());
    }

    private static List<String> keys(List<BuildsDiffPropertyModel> models) {
        return models.stream().map(BuildsDiffPropertyModel::getKey).sorted().collect(Collectors.toList());
    }

    @Test
    void diffsTwoRunsOfABuild() throws Exception {
        byte[] a1 = bytes("a one");
        byte[] a2 = bytes("a two");
        byte[] b = bytes("b");
        byte[] c = bytes("c");
        byte[] x = bytes("lib x");
        byte[] y = bytes("lib y");
        byte[] z = bytes("lib z");
        // Two different files named a.jar live in separate folders, so each run's a.jar resolves
        // to its own stored file by checksum; every file is tagged as run 1.
        Map<String, byte[]> files = Map.of("dif/1/a.jar", a1, "dif/2/a.jar", a2, "dif/b.jar", b, "dif/c.jar", c,
                "dif/x.jar", x, "dif/y.jar", y, "dif/z.jar", z);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            deploy(file.getKey(), file.getValue(), "dif", "1");
        }
        Build first = build("dif", "1", 1, Map.of("a.jar", a1, "b.jar", b), Map.of("org:x:1", x, "org:y:1", y),
                "compile");
        // These properties are what the property part of the diff compares by key.
        first.setProperties(properties("env.A", "1", "env.B", "2"));
        Build second = build("dif", "2", 2, Map.of("a.jar", a2, "c.jar", c), Map.of("org:x:1", x, "org:z:1", z),
                "compile", "test");
        second.setProperties(properties("env.A", "1", "env.B", "3", "env.C", "4"));
        upload(first);
        upload(second);

        // The second run is compared against the first; the last argument is the base URL that
        // becomes the prefix of each item's URI.
        BuildsDiff diff = addon.getBuildsDiff(second, first, "http://127.0.0.1/base");
        assertEquals(List.of("c.jar"), names(diff.artifacts.newItems));
        // a.jar is in both runs under the same name but with different checksums, so it counts as
        // updated rather than as new plus removed.
        assertEquals(List.of("a.jar"), names(diff.artifacts.updated));
        assertEquals(List.of("b.jar"), names(diff.artifacts.removed));
        assertTrue(diff.artifacts.unchanged.isEmpty());
        assertEquals("http://127.0.0.1/base/build-local/dif/c.jar", diff.artifacts.newItems.get(0).getUri());
        assertEquals(List.of("org:z:1"), names(diff.dependencies.newItems));
        // org:x:1 has the same checksum in both runs and counts as unchanged, even though the
        // second run adds the test scope.
        assertEquals(List.of("org:x:1"), names(diff.dependencies.unchanged));
        assertEquals(List.of("org:y:1"), names(diff.dependencies.removed));
        assertEquals(List.of("env.C"), keys(diff.properties.newItems));
        // Worked: env.A is 1 in both runs, env.B goes from 2 to 3, and env.C exists only in the
        // second run.
        assertEquals(List.of("env.B"), keys(diff.properties.updated));
        assertEquals(List.of("env.A"), keys(diff.properties.unchanged));

        // the diff tab and the module tab, as the web UI renders them
        WicketTester tester = WicketRequest.tester(context);
        try {
            EnabledBuildDiffTabPanel tab = new EnabledBuildDiffTabPanel("diff", second);
            // The only run of dif before run 2 is run 1, so the first element of that list is the
            // first run.
            tab.compare(builds.getAllPreviousBuilds("dif", "2", second.getStarted()).get(0));
            tester.startComponentInPage(tab);
            assertEquals(Set.of("c.jar NEW", "a.jar UPDATED", "b.jar REMOVED"), rows(tester, "diff:artifactsDiff:items"));
            assertEquals(Set.of("org:z:1 NEW", "org:x:1 UNCHANGED", "org:y:1 REMOVED"),
                    rows(tester, "diff:dependenciesDiff:items"));
            assertEquals(Set.of("env.A=1 UNCHANGED", "env.B=3 UPDATED", "env.C=4 NEW"),
                    rows(tester, "diff:envDiff:items"));

            // the module tab marks its rows against the previous run when asked to
            Module module = second.getModules().get(0);
            tester.startComponentInPage(new EnabledModuleInfoTabPanel("module", second, module));
            // Until comparison is asked for, the status of a module row is empty.
            tester.assertLabel("module:artifactsPanel:artifacts:0:status", "");
            // a dependency comes once a scope, with its stored file
            Set<String> dependencyRows = new HashSet<>();
            // Four rows: the second run has two dependencies, each shown once for each of its two
            // scopes, compile and test, with the file that matched its checksum.
            for (int row = 0; row < 4; row++) {
                String prefix = "module:dependenciesPanel:dependencies:" + row + ":";
                dependencyRows.add(String.join(" ", label(tester, prefix + "id"), label(tester, prefix + "scope"),
                        label(tester, prefix + "repoPath")));
            }
            assertEquals(Set.of("org:x:1 compile build-local/dif/x.jar", "org:x:1 test build-local/dif/x.jar",
                    "org:z:1 compile build-local/dif/z.jar", "org:z:1 test build-local/dif/z.jar"), dependencyRows);
            org.apache.wicket.markup.html.form.FormComponent<?> compare = (org.apache.wicket.markup.html.form.FormComponent<?>)
                    tester.getComponentFromLastRenderedPage("module:compareDiffWithPrevBuild");
            // The checkbox value is put into the request under its own input name before the click
            // event is fired, which turns on the comparison with the previous run.
            tester.getRequest().setParameter(compare.getInputName(), "true");
            tester.executeAjaxEvent("module:compareDiffWithPrevBuild", "onclick");
            // Only the second run's own artifacts are rows here, so the removed b.jar does not
            // appear even though the diff tab lists it.
            assertEquals(Set.of("a.jar UPDATED", "c.jar NEW"), moduleRows(tester, "module:artifactsPanel:artifacts"));
        } finally {
            tester.destroy();
        }
    }

    /**
     * The rows of a diff table: name and status.
     */
    private static Set<String> rows(WicketTester tester, String path) {
        // Each list element is cast to the diff item type; a list holding any other type would
        // throw ClassCastException.
        return ((org.apache.wicket.markup.html.list.ListView<?>) tester.getComponentFromLastRenderedPage(path))
                .getList().stream().map(item -> (org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem) item)
                .map(item -> item.getName() + " " + item.getStatus()).collect(Collectors.toSet());
    }

    private static String label(WicketTester tester, String path) {
        return tester.getComponentFromLastRenderedPage(path).getDefaultModelObjectAsString();
    }

    private static Set<String> moduleRows(WicketTester tester, String path) {
        return ((org.apache.wicket.markup.html.list.ListView<?>) tester.getComponentFromLastRenderedPage(path))
                .getList().stream()
                .map(item -> (org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem) item)
                .map(item -> item.getDisplayName() + " " + item.getStatus()).collect(Collectors.toSet());
    }

    private static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        // The arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    void findsTheBuildsThatProducedAndUsedAnArtifact() throws Exception {
        byte[] lib = bytes("shared library");
        // One stored file serves as the producer's artifact and, through the same bytes and so the
        // same checksum, as the consumer's dependency.
        deploy("use/lib.jar", lib, "use-producer", "7");
        upload(build("use-producer", "7", 1, Map.of("lib.jar", lib), Map.of()));
        upload(build("use-consumer", "3", 2, Map.of(), Map.of("org:lib:1", lib), "compile", "test"));
        RepoPath repoPath = RepoPathFactory.create("build-local", "use/lib.jar");
        FileInfo info = repositories.getFileInfo(repoPath);
        SearchService search = context.getBean(SearchService.class);

        List<ProducedBy> producedBy = new ArrayList<>();
        List<UsedBy> usedBy = new ArrayList<>();
        // The runs found by dependency checksum are passed before those found by artifact
        // checksum; the add-on fills both output lists.
        addon.populateArtifactBuildInfo(info,
                new ArrayList<>(search.findBuildsByDependencyChecksum(info.getSha1(), info.getMd5())),
                new ArrayList<>(search.findBuildsByArtifactChecksum(info.getSha1(), info.getMd5())),
                producedBy, usedBy);
        assertEquals(1, producedBy.size());
        assertEquals("use-producer #7 org:use-producer:7", producedBy.get(0).getName() + " #"
                + producedBy.get(0).getNumber() + " " + producedBy.get(0).getModuleId());
        // The consumer lists the dependency under two scopes and gets one used-by row for each, as
        // the two name labels checked below also show.
        assertEquals(Set.of("compile", "test"), usedBy.stream().map(UsedBy::getScope).collect(Collectors.toSet()));
        assertTrue(usedBy.stream().allMatch(row -> row.getName().equals("use-consumer")));

        // the artifact's Builds tab
        WicketTester tester = WicketRequest.tester(context);
        try {
            // The panel takes a supplier of the repository path rather than the path itself.
            tester.startComponentInPage(new EnabledBuildsTabPanel("builds", () -> repoPath));
            tester.assertLabel("builds:producedBy:0:name", "use-producer");
            tester.assertLabel("builds:producedBy:0:number", "7");
            tester.assertLabel("builds:usedBy:0:name", "use-consumer");
            tester.assertLabel("builds:usedBy:1:name", "use-consumer");
        } finally {
            tester.destroy();
        }

        // runs the user may not read give no rows
        AuthenticationHolder.setUsername("nobody");
        List<ProducedBy> hidden = new ArrayList<>();
        // The producer's run is passed as a producing run again, but for nobody it yields no row.
        addon.populateArtifactBuildInfo(info, new ArrayList<>(), new ArrayList<>(builds.searchBuildsByNameInternally(
                "use-producer")), hidden, new ArrayList<>());
        assertTrue(hidden.isEmpty());
    }

    private static Set<String> paths(SavedSearchResults results) {
        return results.getResults().stream().map(FileInfo::getRelPath).collect(Collectors.toSet());
    }

    @Test
    void keepsABuildsArtifactsAsASearchResult() throws Exception {
        byte[] x = bytes("result x");
        byte[] y = bytes("result y");
        deploy("sr/x.jar", x, "sr", "1");
        deploy("sr/y.jar", y, "sr", "1");
        Build first = build("sr", "1", 1, Map.of("x.jar", x, "y.jar", y), Map.of());
        Build second = build("sr", "2", 2, Map.of("y.jar", y), Map.of());
        upload(first);
        upload(second);

        // Each ajax event below is a new request that carries only the values set just before it,
        // so the result name is set again before every link.
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startComponentInPage(new EnabledBuildSearchResultsPanel(AddonType.BUILD, first));
            String form = "saveSearchResultsPanel:saveResultsForm";
            FormTester values = tester.newFormTester(form);
            values.setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":saveResultsLink", "onclick");
            // The saved results live in the web session under the chosen name.
            SavedSearchResults saved = ArtifactoryWebSession.get().getResults("sr-1");
            assertNotNull(saved, tester.getLastResponseAsString());
            assertEquals(Set.of("sr/x.jar", "sr/y.jar"), paths(saved));

            // a save under a name kept already is refused (the second run's panel offers "sr-2" and allows saving);
            // then the second run's artifacts are subtracted, added and intersected
            tester.startComponentInPage(new EnabledBuildSearchResultsPanel(AddonType.BUILD, second));
            tester.newFormTester(form).setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":saveResultsLink", "onclick");
            // The refused save leaves the earlier "sr-1" contents unchanged, as the next check
            // confirms.
            tester.assertErrorMessages("A search result named 'sr-1' already exists.");
            assertEquals(Set.of("sr/x.jar", "sr/y.jar"), paths(ArtifactoryWebSession.get().getResults("sr-1")));
            tester.newFormTester(form).setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":resultName", "onkeyup");
            tester.newFormTester(form).setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":subtractResultsLink", "onclick");
            // {x, y} minus the second run's {y} leaves {x}.
            assertEquals(Set.of("sr/x.jar"), paths(ArtifactoryWebSession.get().getResults("sr-1")));
            tester.newFormTester(form).setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":addResultsLink", "onclick");
            // {x} plus {y} gives {x, y} again.
            assertEquals(Set.of("sr/x.jar", "sr/y.jar"), paths(ArtifactoryWebSession.get().getResults("sr-1")));
            tester.newFormTester(form).setValue("resultName", "sr-1");
            tester.executeAjaxEvent(form + ":intersectResultsLink", "onclick");
            // {x, y} intersected with {y} leaves {y}.
            assertEquals(Set.of("sr/y.jar"), paths(ArtifactoryWebSession.get().getResults("sr-1")));
        } finally {
            tester.destroy();
        }
    }
}
