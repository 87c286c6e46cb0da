package org.talleto.addon.blackduck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.feedback.ErrorLevelFeedbackMessageFilter;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.wicket.artifact.vulnerabilities.VulnerabilitiesPanel;
import org.talleto.addon.blackduck.wicket.config.ExternalProvidersConfigurationPage;
import org.talleto.addon.wicket.BlackDuckWebAddon;
import org.talleto.addon.wicket.disabledaddon.DisabledAddonTab;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.WicketRequest;
import org.talleto.stubs.codecenter.CodeCenterServer;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The governance web UI as the web UI builds it (WicketTester): an artifact's governance tab, and the Code Center
 * settings page with its connection test; over the Code Center stand-in on 127.0.0.1. The web add-on sits behind
 * the licence check, so its tab is taken from the add-on bean of the context.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GovernanceUiTest {

    /**
     * The field is static because one booted program serves the whole class. The PER_CLASS
     * lifecycle lets start and stop be instance methods that still run only once.
     */
    @TempDir
    static File home;

    /**
     * These are set once in start and read by every test. The server's URL feeds the program's
     * settings and is also the value the settings page is expected to show.
     */
    private CodeCenterServer codeCenter;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeAll
    void start() throws Exception {
        // Port 0 is passed instead of a fixed port, and the URL the program is pointed at is read
        // back with getUrl. The password given here is the one the settings test types back into
        // the form.
        codeCenter = new CodeCenterServer(0, "codecenter-admin", "codecenter-password");
        Component guava = codeCenter.addCatalogComponent("guava", "20.0", "Apache-2.0");
        // Links the Maven coordinates com.google:guava:20.0 to the catalog component. The jar
        // deployed below at com/google/guava/20.0 is expected to resolve through this link to
        // guava, its licence and its vulnerabilities.
        codeCenter.mapExternalId("maven", "com.google:guava:20.0", guava);
        codeCenter.addVulnerability(guava.getId().getId(), "CVE-2018-10237", "Medium", "Unbounded memory allocation");
        codeCenter.addVulnerability(guava.getId().getId(), "CVE-2020-8908", "Low", "Temporary directory permissions");
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // Points the program's Black Duck settings at the server started above, so the server must
        // be created before the program boots.
        settings.setProperty("blackduck.serverUri", codeCenter.getUrl());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        // Deploys the artifact that both artifact tests query; 201 is the expected created status,
        // and a failure here stops every test in the class.
        assertEquals(201, program.send("PUT", "governance-local/com/google/guava/20.0/guava-20.0.jar",
                "the guava jar".getBytes(StandardCharsets.UTF_8), "admin").status);
        // This identity is set after boot and deploy because the tabs, panels and service calls
        // below run on the test thread outside any HTTP request. Spring's context holder is
        // thread-bound by default, and stop clears both holders.
        AuthenticationHolder.setUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                List.of(new SimpleGrantedAuthority("ADMIN"))));
    }

    /**
     * Clears the identity holders before closing, so no admin identity is left on the thread. The
     * program is closed before the server it talks to.
     */
    @AfterAll
    void stop() throws Exception {
        AuthenticationHolder.clear();
        SecurityContextHolder.clearContext();
        program.close();
        codeCenter.close();
    }

    @Test
    void showsTheGovernanceTabOfAnArtifactAndQueriesItsLicences() {
        RepoPath path = RepoPathFactory.create("governance-local", "com/google/guava/20.0/guava-20.0.jar");
        // A lambda works here because the item has one abstract method, the one returning the repo
        // path; the tab and panels read the artifact from it.
        RepoAwareActionableItem item = () -> path;
        // the licence check: the core's default web add-on gives a disabled tab
        assertTrue(context.getBean(AddonsManager.class).addonByType(BlackDuckWebAddon.class)
                .getExternalComponentInfoTab(item) instanceof DisabledAddonTab);
        // Fetches the implementation bean itself, bypassing the add-on manager that returned the
        // disabled tab above.
        BlackDuckWebAddonImpl webAddon = context.getBean(BlackDuckWebAddonImpl.class);
        WicketTester tester = WicketRequest.tester(context);
        try {
            // the tab of the add-on bean: its panel asks the licence check again (the web add-on's integration
            // switch), which refuses, so nothing is queried
            ITab tab = webAddon.getExternalComponentInfoTab(item);
            assertEquals("Governance", tab.getTitle().getObject());
            // Building the panel is what records the warning read next, so the message is taken
            // from the session before the panel is rendered.
            Panel panel = (Panel) tab.getPanel("governance");
            // The filter keeps messages at WARNING level or above; get(0) throws if the panel
            // recorded none.
            String warning = tester.getSession().getFeedbackMessages().messages(
                    new ErrorLevelFeedbackMessageFilter(FeedbackMessage.WARNING)).get(0).getMessage().toString();
            assertTrue(warning.startsWith("Governance integration is not enabled. Check the configuration on the "),
                    warning);
            tester.startComponentInPage(panel);
            String tabPage = tester.getLastResponseAsString();
            assertTrue(tabPage.contains("Not Found"), tabPage);
            assertFalse(tabPage.contains("guava") || tabPage.contains("CVE-2018-10237") || tabPage.contains(">Edit<"),
                    tabPage);

            // the licence info of the tree browser's general tab: its "Query Code Center" link
            tester.startComponentInPage((Panel) webAddon.getBlackDuckLicenseGeneralInfoPanel(item));
            tester.assertLabel("licensesPanel:licensesListView:0:licensesLink", "Not Found");
            // Unlike the tab, the query link reaches the server. Afterwards the licence link's
            // title is the catalog licence Apache-2.0, and both vulnerability ids are stored as
            // the property blackduck.cc.vulnerabilities on the artifact's path.
            tester.clickLink("licensesPanel:query");
            assertEquals("Apache-2.0", ((TitledAjaxLink) tester.getComponentFromLastRenderedPage(
                    "licensesPanel:licensesListView:0:licensesLink")).getTitle());
            assertEquals(Set.of("CVE-2018-10237", "CVE-2020-8908"), context.getBean(PropertiesService.class)
                    .getProperties(path).get("blackduck.cc.vulnerabilities"));
        } finally {
            // Destroying in finally releases the tester's application even when an assertion
            // fails, so the next test's tester starts fresh.
            tester.destroy();
        }
    }

    @Test
    void showsTheGovernanceTabOfABuildAndTheVulnerabilitiesOfAnArtifact() throws Exception {
        // Governance data for the build has checks on and application shop 1.0. The tab is
        // expected to show these values as given, with empty component and vulnerability lists,
        // because nothing is queried.
        BlackDuckProperties blackDuck = new BlackDuckProperties();
        blackDuck.setRunChecks(true);
        blackDuck.setAppName("shop");
        blackDuck.setAppVersion("1.0");
        Governance governance = new Governance();
        governance.setBlackDuckProperties(blackDuck);
        Build build = new Build();
        build.setName("shop-build");
        build.setNumber("1");
        build.setGovernance(governance);
        BlackDuckWebAddonImpl webAddon = context.getBean(BlackDuckWebAddonImpl.class);
        WicketTester tester = WicketRequest.tester(context);
        try {
            // the build's tab: its panel asks the licence check (the integration switch), which refuses, so it
            // shows the build's application without querying the server
            tester.startComponentInPage(webAddon.getBuildInfoTab("Governance", build, true).getPanel("governance"));
            tester.assertLabel("governance:form:appBorder:appBorder_body:applicationInfoPanel:appVersion:label", "1.0");
            String page = tester.getLastResponseAsString();
            assertTrue(page.contains(">shop</a>") && page.contains("No components found.")
                    && page.contains("No Vulnerabilities found."), page);

            // Taken from the service bean directly, which does query the server for the guava jar
            // deployed in start. The panel then renders that info's vulnerability ids and
            // descriptions.
            ExternalComponentInfo info = context.getBean(BlackDuckService.class).getExternalComponentInfo(
                    RepoPathFactory.create("governance-local", "com/google/guava/20.0/guava-20.0.jar"));
            tester.startComponentInPage(new VulnerabilitiesPanel("vulnerabilities", info));
            page = tester.getLastResponseAsString();
            assertTrue(page.contains("CVE-2018-10237") && page.contains("Unbounded memory allocation")
                    && page.contains("CVE-2020-8908"), page);
        } finally {
            tester.destroy();
        }
    }

    @Test
    void savesTheConnectionSettingsAndTestsTheConnection() {
        WicketTester tester = WicketRequest.tester(context);
        try {
            // The steps live in a separate method so the tester is destroyed in finally however
            // they end.
            savesTheConnectionSettingsAndTestsTheConnection(tester);
        } finally {
            tester.destroy();
        }
    }

    private void savesTheConnectionSettingsAndTestsTheConnection(WicketTester tester) {
        // Rendering the configuration page loads the stored Black Duck settings, so the server URI
        // field already holds the URL set at boot.
        tester.startPage(ExternalProvidersConfigurationPage.class);
        tester.assertRenderedPage(ExternalProvidersConfigurationPage.class);
        FormTester form = tester.newFormTester("form");
        assertEquals(codeCenter.getUrl(), form.getTextComponentValue("blackDuckSettingsPanel:serverUri"));

        // Fires the test button's Ajax event with the form as loaded, so the connection uses the
        // settings the program booted with.
        tester.executeAjaxEvent("test", "onclick");
        tester.assertInfoMessages("Target is a valid Code Center instance.");

        // the harmless mistake: a wrong password
        form = tester.newFormTester("form");
        // A fresh FormTester is made on the form as last rendered before each change, and the
        // value set here is sent with the next Ajax event.
        form.setValue("blackDuckSettingsPanel:password", "wrong-password");
        tester.executeAjaxEvent("test", "onclick");
        // The failed connection test surfaces as an error feedback message on the page rather than
        // as an exception.
        tester.assertErrorMessages("Could not connect to Code Center server.");

        form = tester.newFormTester("form");
        // The right password is typed back before saving, so the saved settings still reach the
        // server for the tests sharing this program. The timeout is changed to show that an edited
        // field is stored.
        form.setValue("blackDuckSettingsPanel:password", "codecenter-password");
        form.setValue("blackDuckSettingsPanel:connectionTimeoutMillis", "7000");
        tester.executeAjaxEvent("save", "onclick");
        tester.assertInfoMessages("Successfully updated Black Duck settings");
        // Reads the settings back from the central configuration, proving the save reached the
        // descriptor: the timeout as the long 7000 and the password as typed.
        BlackDuckSettingsDescriptor saved = context.getBean(CentralConfigService.class).getDescriptor()
                .getExternalProvidersDescriptor().getBlackDuckSettingsDescriptor();
        assertEquals(7000L, saved.getConnectionTimeoutMillis());
        assertEquals("codecenter-password", saved.getPassword());
    }
}
