package org.talleto.addon.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildType;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.LicenseControl;
import org.jalrenor.build.api.Module;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.service.LicensesAddonImpl;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.build.BuildServiceImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Licence control: the catalogue, the licences of stored files (the artifactory.licenses property) found in their
 * POMs and Ivy files, and the check of a build's dependencies on upload. The add-on sits behind the licence check
 * (the core reaches it through addonByType, which answers the core's default add-on), so the jobs run on the add-on
 * bean taken from the context by its own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LicensesJobsTest {

    @TempDir
    static File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private LicensesAddonImpl addon;
    private PropertiesService properties;

    private final byte[] apacheJar = bytes("the apache jar");
    private final byte[] gplJar = bytes("the gpl jar");
    private final byte[] oddJar = bytes("the jar of an odd licence");
    private final byte[] ivyJar = bytes("the ivy module's jar");

    @BeforeAll
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(LicensesAddonImpl.class);
        properties = context.getBean(PropertiesService.class);
        addon.addLicenseInfo(license("Apache-2.0", "Apache.*2.*", true));
        addon.addLicenseInfo(license("GPL-3.0", "GNU General Public License.*3.*", false));
        deploy("license-local/org/a/apache-lib/1.0/apache-lib-1.0.jar", apacheJar);
        deploy("license-local/org/a/apache-lib/1.0/apache-lib-1.0.pom", pom("apache-lib", "Apache License, Version 2.0"));
        deploy("license-local/org/g/gpl-lib/2.1/gpl-lib-2.1.jar", gplJar);
        deploy("license-local/org/g/gpl-lib/2.1/gpl-lib-2.1.pom", pom("gpl-lib", "GNU General Public License v3"));
        deploy("license-local/org/o/odd-lib/3.0/odd-lib-3.0.jar", oddJar);
        deploy("license-local/org/o/odd-lib/3.0/odd-lib-3.0.pom", pom("odd-lib", "The Odd Licence"));
        deploy("license-local/notes/readme.txt", bytes("no licence here"));
        deploy("license-ivy-local/org.i/ivy-lib/1.2/jars/ivy-lib-1.2.jar", ivyJar);
        deploy("license-ivy-local/org.i/ivy-lib/1.2/jars/ivy-1.2.xml", bytes("<ivy-module version=\"2.0\">"
                + "<info organisation=\"org.i\" module=\"ivy-lib\" revision=\"1.2\">"
                + "<license name=\"Apache License 2.0\" url=\"https://www.apache.org/licenses/LICENSE-2.0\"/>"
                + "</info></ivy-module>"));
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static LicenseInfo license(String name, String regexp, boolean approved) {
        LicenseInfo license = new LicenseInfo(name, regexp);
        license.setLongName(name + " licence");
        license.setApproved(approved);
        return license;
    }

    private static byte[] pom(String artifactId, String licenseName) {
        return bytes("<project><modelVersion>4.0.0</modelVersion><groupId>org</groupId><artifactId>" + artifactId
                + "</artifactId><version>1</version><licenses><license><name>" + licenseName
                + "</name><url>https://licences.test/" + artifactId + "</url></license></licenses></project>");
    }

    private void deploy(String path, byte[] content) throws IOException {
        RunningProgram.Answer answer = program.send("PUT", path, content, "admin");
        assertEquals(201, answer.status, answer.text);
    }

    private static RepoPath path(String id) {
        return RepoPathFactory.create(id.substring(0, id.indexOf('/')), id.substring(id.indexOf('/') + 1));
    }

    private Set<String> licensesOn(String id) {
        Set<String> values = properties.getProperties(path(id)).get("artifactory.licenses");
        return values == null ? Set.of() : values;
    }

    private static Build build(String number, boolean runChecks, Map<String, byte[]> dependencies) {
        Build build = new Build();
        build.setName("licensed");
        build.setNumber(number);
        build.setStarted("2026-11-0" + number + "T12:00:00.000+0000");
        build.setType(BuildType.MAVEN);
        LicenseControl control = new LicenseControl();
        control.setRunChecks(runChecks);
        control.setAutoDiscover(true);
        build.setLicenseControl(control);
        Module module = new Module();
        module.setId("org:licensed:" + number);
        List<Dependency> list = new ArrayList<>();
        dependencies.forEach((id, content) -> {
            Dependency dependency = new Dependency();
            dependency.setId(id);
            dependency.setScopes(new HashSet<>(List.of("compile")));
            dependency.setSha1(DigestUtils.sha1Hex(content));
            dependency.setMd5(DigestUtils.md5Hex(content));
            list.add(dependency);
        });
        module.setDependencies(list);
        build.setModules(List.of(module));
        return build;
    }

    @Test
    void checksTheLicencesOfABuildsDependenciesOnUpload() throws Exception {
        Build build = build("1", true, Map.of("org:apache-lib:1.0", apacheJar, "org:gpl-lib:2.1", gplJar,
                "org:missing:1", bytes("never deployed")));
        // the licence check: the upload reaches the core's default add-on, which checks nothing
        assertTrue(context.getBean(AddonsManager.class).addonByType(LicensesAddon.class).isDefault());
        assertEquals(204, program.call("PUT", "api/build", BuildServiceImpl.JSON.writeValueAsString(build), "admin")
                .status);
        assertEquals(Set.of(), licensesOn("license-local/org/a/apache-lib/1.0/apache-lib-1.0.jar"));

        // the check runs in the background, as the core runs it after the upload
        addon.performOnBuildArtifacts(build);
        for (int i = 0; i < 100 && licensesOn("license-local/org/g/gpl-lib/2.1/gpl-lib-2.1.jar").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of("Apache-2.0"), licensesOn("license-local/org/a/apache-lib/1.0/apache-lib-1.0.jar"));
        assertEquals(Set.of("GPL-3.0"), licensesOn("license-local/org/g/gpl-lib/2.1/gpl-lib-2.1.jar"));

        // a build that asks for no check is left as it is
        addon.performOnBuildArtifacts(build("2", false, Map.of("org:odd-lib:3.0", oddJar)));
        Thread.sleep(500);
        assertEquals(Set.of(), licensesOn("license-local/org/o/odd-lib/3.0/odd-lib-3.0.jar"));
    }

    @Test
    void reviewsAndExportsABuildsLicencesAsCsv() {
        Build build = build("3", false, Map.of("org:odd-lib:3.0", oddJar, "org:apache-lib:1.0", apacheJar));
        List<ModuleLicenseModel> models = new ArrayList<>(addon.populateLicenseInfoSynchronously(build, true).values());
        ModuleLicenseModel odd = models.stream().filter(m -> m.getId().equals("org:odd-lib:3.0")).findFirst().get();
        assertTrue(odd.getLicense().isNotFound());
        assertTrue(odd.getExtractedLicense().isUnknown());
        assertEquals("The Odd Licence", odd.getExtractedLicense().getLongName());
        assertTrue(odd.hasConflicts());

        // override: the found licence is written on the path
        assertTrue(addon.setLicensePropsOnPath(odd.getRepoPath(), Set.of(odd.getExtractedLicense())));
        assertEquals(Set.of("The Odd Licence"), licensesOn("license-local/org/o/odd-lib/3.0/odd-lib-3.0.jar"));
        String csv = addon.generateLicenseCsv(models);
        assertTrue(csv.startsWith("Id,Scopes,Repo Path,License,Found License,Approved\n"), csv);
        assertTrue(csv.contains("org:odd-lib:3.0,compile,license-local:org/o/odd-lib/3.0/odd-lib-3.0.jar,Not Found,"
                + "Unknown,false"), csv);
        // a path that is not stored takes no licence
        assertFalse(addon.setLicensePropsOnPath(path("license-local/org/none.jar"), Set.of(odd.getLicense())));
    }

    @Test
    void searchesLicencesByStatusInRepositories() {
        addon.setLicensePropsOnPath(path("license-ivy-local/org.i/ivy-lib/1.2/jars/ivy-lib-1.2.jar"), "Apache-2.0");
        addon.setLicensePropsOnPath(path("license-local/org/g/gpl-lib/2.1/gpl-lib-2.1.pom"), "GPL-3.0");
        Set<String> approved = addon.findLicensesInRepos(Set.of("license-local", "license-ivy-local"),
                        new LicenseStatus(true, false, false, false, false, false)).stream()
                .map(m -> m.getRepoPath().getPath()).collect(Collectors.toSet());
        assertTrue(approved.contains("org.i/ivy-lib/1.2/jars/ivy-lib-1.2.jar"), approved.toString());
        assertFalse(approved.contains("org/g/gpl-lib/2.1/gpl-lib-2.1.pom"));
        Set<String> unapproved = addon.findLicensesInRepos(Set.of("license-local"),
                        new LicenseStatus(false, true, false, false, false, false)).stream()
                .map(m -> m.getRepoPath().getPath()).collect(Collectors.toSet());
        assertTrue(unapproved.contains("org/g/gpl-lib/2.1/gpl-lib-2.1.pom"), unapproved.toString());
        // every flag off: nothing
        assertEquals(List.of(), addon.findLicensesInRepos(Set.of("license-local"), new LicenseStatus()));
    }

    @Test
    void maintainsTheCatalogueAndRefusesADuplicate() {
        addon.addLicenseInfo(license("MIT", "MIT.*", true));
        LicenseInfo mit = addon.getLicenseByName("mit");
        assertEquals("MIT", mit.getName());
        LicenseInfo changed = license("MIT", "MIT.*", false);
        addon.updateLicenseInfo(changed);
        assertFalse(addon.getLicenseByName("MIT").isApproved());
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                () -> addon.addLicenseInfo(license("MIT", null, true)));
        assertEquals("License 'MIT' already exists", duplicate.getMessage());
        addon.deleteLicenseInfo(changed);
        assertNull(addon.getLicenseByName("MIT"));
        assertTrue(addon.writeLicenseXML(addon.getArtifactsLicensesInfo()).contains("Apache-2.0"));
    }

    @Test
    void findsTheLicencesOfAPathInItsPomOrIvyFileAndInItsProperties() {
        assertEquals(Set.of("Apache-2.0"), addon.scanPathForLicenses(
                path("license-local/org/a/apache-lib/1.0/apache-lib-1.0.jar")).stream().map(LicenseInfo::getName)
                .collect(Collectors.toSet()));
        assertEquals(Set.of("Apache-2.0"), addon.scanPathForLicenses(
                path("license-ivy-local/org.i/ivy-lib/1.2/jars/ivy-lib-1.2.jar")).stream().map(LicenseInfo::getName)
                .collect(Collectors.toSet()));
        addon.setLicensePropsOnPath(path("license-local/org/a/apache-lib/1.0/apache-lib-1.0.pom"), "GPL-3.0", "Custom-1");
        Set<LicenseInfo> byProps = addon.getPathLicensesByProps(path("license-local/org/a/apache-lib/1.0/apache-lib-1.0.pom"));
        assertEquals(Set.of("GPL-3.0", "Unknown"), byProps.stream().map(LicenseInfo::getName).collect(Collectors.toSet()));
        // a file with neither licence nor POM: nothing found (the placeholders are dropped)
        assertEquals(Set.of(), addon.scanPathForLicenses(path("license-local/notes/readme.txt")));
    }

    @Test
    void exportsAndImportsTheCatalogue() throws Exception {
        File dir = new File(home, "export");
        addon.exportLicenses(new ExportSettings(dir));
        assertTrue(new File(dir, "licenses.xml").isFile());
        addon.addLicenseInfo(license("Temp-1", null, false));
        addon.importLicenses(new ImportSettings(dir));
        assertNull(addon.getLicenseByName("Temp-1"));
        assertNotNull(addon.getLicenseByName("GPL-3.0"));

        // the system export/import over HTTP takes the catalogue along; a catalogue that is no XML is refused
        File system = new File(home, "system");
        assertEquals(200, program.call("POST", "api/export/system", "{\"exportPath\": \"" + system.getPath() + "\"}",
                "admin").status);
        assertTrue(FileUtils.readFileToString(new File(system, "licenses.xml"), StandardCharsets.UTF_8)
                .contains("GPL-3.0"));
        File broken = new File(home, "broken");
        FileUtils.writeStringToFile(new File(broken, "licenses.xml"), "not a catalogue", StandardCharsets.UTF_8);
        RunningProgram.Answer refused = program.call("POST", "api/import/system",
                "{\"importPath\": \"" + broken.getPath() + "\"}", "admin");
        assertEquals(500, refused.status);
        assertTrue(refused.text.contains("error: Could not import the licenses"), refused.text);
        assertNotNull(addon.getLicenseByName("GPL-3.0"));
    }
}
