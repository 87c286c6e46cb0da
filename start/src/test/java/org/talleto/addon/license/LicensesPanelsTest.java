package org.talleto.addon.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildType;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.license.service.LicensesAddonImpl;
import org.talleto.addon.license.ui.build.BuildLicensesPanel;
import org.talleto.addon.license.ui.config.LicensesPage;
import org.talleto.addon.wicket.LicensesWebAddon;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.WicketRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The licences web UI as the web add-on builds it, rendered and clicked with a WicketTester: a build's licences tab
 * (auto-find, override) and the licences configuration page (create, a duplicate refused, delete).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LicensesPanelsTest {

    @TempDir
    static File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private LicensesAddonImpl addon;
    private final byte[] jar = "a jar of the MIT licence".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(LicensesAddonImpl.class);
        LicenseInfo mit = new LicenseInfo("MIT", "MIT.*");
        mit.setApproved(true);
        addon.addLicenseInfo(mit);
        addon.addLicenseInfo(new LicenseInfo("EPL-2.0", "Eclipse.*"));
        assertEquals(201, program.send("PUT", "license-local/org/m/mit-lib/1.0/mit-lib-1.0.jar", jar, "admin").status);
        assertEquals(201, program.send("PUT", "license-local/org/m/mit-lib/1.0/mit-lib-1.0.pom", ("<project><licenses>"
                + "<license><name>MIT License</name></license></licenses></project>").getBytes(StandardCharsets.UTF_8),
                "admin").status);
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    private Build build() {
        Build build = new Build();
        build.setName("tabbed");
        build.setNumber("1");
        build.setStarted("2026-11-01T12:00:00.000+0000");
        build.setType(BuildType.MAVEN);
        Module module = new Module();
        module.setId("org:tabbed:1");
        List<Dependency> dependencies = new ArrayList<>();
        for (String id : new String[]{"org:mit-lib:1.0", "org:elsewhere:2"}) {
            Dependency dependency = new Dependency();
            dependency.setId(id);
            dependency.setScopes(new HashSet<>(List.of("compile")));
            dependency.setSha1(DigestUtils.sha1Hex(id.startsWith("org:mit") ? jar : id.getBytes()));
            dependencies.add(dependency);
        }
        module.setDependencies(dependencies);
        build.setModules(List.of(module));
        return build;
    }

    @Test
    void theBuildLicencesTabFindsAndOverridesLicences() {
        // behind the licence check the core's default web add-on gives a disabled tab
        assertTrue(context.getBean(AddonsManager.class).addonByType(LicensesWebAddon.class).isDefault());
        WicketTester tester = WicketRequest.tester(context);
        try {
            BuildLicensesPanel panel = (BuildLicensesPanel) context.getBean(LicensesWebAddonImpl.class)
                    .getLicensesInfoTab("Licenses", build(), true).getPanel("panel");
            tester.startComponentInPage(panel);
            tester.assertLabel("panel:form:summary:unfound", "2");
            tester.assertLabel("panel:form:summary:approved", "0");

            tester.clickLink("panel:form:extract", true);
            assertTrue(tester.getMessages(FeedbackMessage.WARNING).contains("License search completed with "
                    + "conflicts. Please select the licenses you wish to override."),
                    tester.getMessages(FeedbackMessage.WARNING).toString());
            List<String> overridable = new ArrayList<>();
            tester.getLastRenderedPage().visitChildren(CheckBox.class, (CheckBox box, org.apache.wicket.util.visit
                    .IVisit<Void> visit) -> {
                if (box.getId().equals("checkbox") && box.isEnabled()) {
                    overridable.add(box.getPageRelativePath());
                }
            });
            assertEquals(1, overridable.size(), overridable.toString());
            FormTester form = tester.newFormTester("panel:form");
            form.setValue(overridable.get(0).substring("panel:form:".length()), "true");
            tester.executeAjaxEvent("panel:form:apply", "onclick");
            tester.assertInfoMessages("Licenses were updated successfully");
            Set<String> written = context.getBean(PropertiesService.class).getProperties(
                    RepoPathFactory.create("license-local", "org/m/mit-lib/1.0/mit-lib-1.0.jar")).get("artifactory.licenses");
            assertEquals(Set.of("MIT"), written);
            tester.assertLabel("panel:form:summary:approved", "1");

            // the licences of the file, as its general info shows them
            tester.startComponentInPage(context.getBean(LicensesWebAddonImpl.class).getLicenseGeneralInfoPanel(
                    () -> RepoPathFactory.create("license-local", "org/m/mit-lib/1.0/mit-lib-1.0.jar")));
            tester.assertLabel("licensesPanel:licenses", "MIT");
        } finally {
            tester.destroy();
        }
    }

    @Test
    void theLicencesPageCreatesRefusesADuplicateAndDeletes() {
        WicketTester tester = WicketRequest.tester(context);
        try {
            tester.startPage(LicensesPage.class);
            tester.assertContains("EPL-2.0");
            tester.clickLink("licenses:new", true);
            FormTester form = tester.newFormTester("modalHandler:content:form");
            form.setValue("border:border_body:name", "BSD-3");
            form.setValue("border:border_body:longName", "BSD 3-Clause");
            tester.executeAjaxEvent("modalHandler:content:form:submit", "onclick");
            assertEquals("BSD 3-Clause", addon.getLicenseByName("BSD-3").getLongName());

            tester.clickLink("licenses:new", true);
            form = tester.newFormTester("modalHandler:content:form");
            form.setValue("border:border_body:name", "MIT");
            tester.executeAjaxEvent("modalHandler:content:form:submit", "onclick");
            tester.assertErrorMessages("License 'MIT' already exists");

            tester.startPage(LicensesPage.class);
            String row = null;
            for (int i = 1; i <= 10 && row == null; i++) {
                String path = "licenses:table:body:rows:" + i;
                if (tester.getComponentFromLastRenderedPage(path) != null && "BSD-3".equals(tester
                        .getComponentFromLastRenderedPage(path + ":cells:2:cell").getDefaultModelObjectAsString())) {
                    row = path;
                }
            }
            assertNotNull(row);
            tester.clickLink(row + ":cells:1:cell:delete", true);
            tester.assertInfoMessages("License BSD-3 was removed successfully");
            assertNull(addon.getLicenseByName("BSD-3"));
        } finally {
            tester.destroy();
        }
    }
}
