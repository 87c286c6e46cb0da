package org.talleto.addon.sso;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.atlassian.crowd.service.client.CrowdClient;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.apache.wicket.protocol.http.mock.MockHttpSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.talleto.addon.sso.auth.crowd.CrowdClientPropertiesFactory;
import org.talleto.addon.sso.crowd.CrowdAddonImpl;
import org.talleto.addon.sso.page.config.security.crowd.CrowdConfigPage;
import org.talleto.addon.sso.page.config.security.crowd.CrowdGroup;
import org.talleto.addon.sso.page.config.security.crowd.GroupTableDataProvider;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.UserGroupService;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.MutableGroupInfo;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.stubs.crowd.CrowdServer;

import javax.servlet.http.Cookie;
import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Atlassian Crowd: the start with Crowd settings over a Crowd server stand-in on 127.0.0.1. The Crowd add-on sits
 * behind the licence check, so its jobs are tried on the add-on bean taken from the context by its own class; the SSO
 * cookie filter has no check and is tried from the start.
 */
class CrowdJobsTest {

    @TempDir
    File home;

    private CrowdServer crowd;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        crowd = new CrowdServer(0, "talleto", "app-pw")
                .user("alice", "alice-pw", "alice@example.com", true)
                .user("bob", "bob-pw", "bob@example.com", true)
                .group("devs", "developers", "alice", "leads")
                .group("leads", "team leads", "bob")
                .group("ops", "operators", "alice");
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("crowd.serverUrl", "http://127.0.0.1:" + crowd.getPort());
        settings.setProperty("crowd.applicationName", "talleto");
        settings.setProperty("crowd.password", "app-pw");
        program = new RunningProgram(settings, "/api/npm/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        crowd.close();
    }

    private CrowdSettings settings(String applicationPassword) {
        CrowdSettings settings = context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                .getCrowdSettings();
        settings.setPassword(applicationPassword);
        return settings;
    }

    private String ssoToken(String user, String password) throws Exception {
        Properties client = new Properties();
        client.setProperty("crowd.server.url", "http://127.0.0.1:" + crowd.getPort());
        client.setProperty("application.name", "talleto");
        client.setProperty("application.password", "app-pw");
        CrowdClient crowdClient = new RestCrowdClientFactory().newInstance(ClientPropertiesImpl.newInstanceFromProperties(client));
        return crowdClient.authenticateSSOUser(new UserAuthenticationContext(user, new PasswordCredential(password),
                new ValidationFactor[0], "talleto"));
    }

    private static Set<String> names(Set<?> groups) {
        return groups.stream().map(group -> ((CrowdGroup) group).getGroupName())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void loginWithCrowdPasswordGetsCrowdGroups() throws Exception {
        MutableGroupInfo devs = InfoFactoryHolder.get().createGroup("devs");
        devs.setRealm("crowd");
        context.beanForType(UserGroupService.class).createGroup(devs);
        // unlicensed, the core's login has no Crowd realm
        assertEquals(401, program.call("GET", "npm/-/whoami", null, null,
                "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("alice:alice-pw".getBytes()))
                .status);

        CrowdAddonImpl addon = context.beanForType(CrowdAddonImpl.class);
        Authentication login = addon.authenticateCrowdUser(new UsernamePasswordAuthenticationToken("alice", "alice-pw"));
        assertEquals("alice", login.getName());
        assertEquals("crowd", ((org.talleto.security.RealmAwareUserPassAuthenticationToken) login).getRealm());
        org.talleto.security.UserInfo alice = context.beanForType(UserGroupService.class).findUser("alice");
        assertEquals("alice@example.com", alice.getEmail());
        assertTrue(alice.isInGroup("devs"));
        assertThrows(BadCredentialsException.class,
                () -> addon.authenticateCrowdUser(new UsernamePasswordAuthenticationToken("alice", "wrong")));
    }

    @Test
    void ssoCookieLogsInAndLogoutEndsTheSession() throws Exception {
        String token = ssoToken("bob", "bob-pw");
        assertEquals("{\"username\":\"bob\"}",
                program.call("GET", "npm/-/whoami", null, null, "Cookie: crowd.token_key=" + token).text);
        // a Crowd group of bob's imported afterwards: his next SSO request stores it with him
        MutableGroupInfo leads = InfoFactoryHolder.get().createGroup("leads");
        leads.setRealm("crowd");
        context.beanForType(UserGroupService.class).createGroup(leads);
        program.call("GET", "npm/-/whoami", null, null, "Cookie: crowd.token_key=" + token);
        assertTrue(context.beanForType(UserGroupService.class).findUser("bob").isInGroup("leads"));
        // a token Crowd doesn't know: the request stays anonymous
        assertEquals(400, program.call("GET", "npm/-/whoami", null, null, "Cookie: crowd.token_key=nope").status);

        MockApplication app = new MockApplication();
        MockServletContext servletContext = new MockServletContext(app, null);
        MockHttpServletRequest request = new MockHttpServletRequest(app, new MockHttpSession(servletContext),
                servletContext);
        request.addCookie(new Cookie("crowd.token_key", token));
        context.beanForType(CrowdAddonImpl.class).logOffCrowd(request, new MockHttpServletResponse(request));
        assertThrows(InvalidTokenException.class, () -> context.beanForType(ArtifactoryCrowdClient.class)
                .getHttpAuthenticator().getUser(token));
    }

    @Test
    void ssoSessionIsCheckedAgainAfterTheIntervalAndAfterLogout() throws Exception {
        CrowdSettings crowdSettings = settings("app-pw");
        crowdSettings.setSessionValidationInterval(1);
        ClientPropertiesImpl properties = CrowdClientPropertiesFactory.create(null, crowdSettings);
        CrowdHttpAuthenticator authenticator = new CrowdHttpAuthenticator(
                new RestCrowdClientFactory().newInstance(properties), properties, true);
        MockApplication app = new MockApplication();
        MockServletContext servletContext = new MockServletContext(app, null);
        MockHttpServletRequest request = new MockHttpServletRequest(app, new MockHttpSession(servletContext),
                servletContext);
        request.addCookie(new Cookie("crowd.token_key", ssoToken("bob", "bob-pw")));
        // validated two minutes ago, the interval is one: the still valid token is checked again
        request.getSession().setAttribute(properties.getSessionLastValidation(),
                new Date(System.currentTimeMillis() - 120_000));
        assertTrue(authenticator.isAuthenticated(request, new MockHttpServletResponse(request)));
        // logged out: the same cookie within the interval is checked again, and refused
        authenticator.logout(request, new MockHttpServletResponse(request));
        assertFalse(authenticator.isAuthenticated(request, new MockHttpServletResponse(request)));
    }

    @Test
    void connectionTestAndGroupImportOnTheConfigurationPage() throws Exception {
        CrowdAddonImpl addon = context.beanForType(CrowdAddonImpl.class);
        addon.testCrowdConnection(settings("app-pw"));
        assertThrows(ApplicationPermissionException.class, () -> addon.testCrowdConnection(settings("wrong")));
        assertEquals(Set.of("devs", "leads", "ops"), names(addon.findCrowdGroups(null, settings("app-pw"))));
        assertEquals(Set.of("devs", "leads"), names(addon.findCrowdGroups("bob", settings("app-pw"))));

        MockApplication app = new MockApplication();
        WicketTester tester = new WicketTester(app);
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        try {
            tester.startPage(CrowdConfigPage.class);
            // unlicensed, the page's test reaches the default add-on
            tester.executeAjaxEvent("test", "onclick");
            tester.assertErrorMessages("An error occurred while testing the new settings: IllegalStateException - "
                    + "The Atlassian Crowd integration needs a licence");
            // the rows the licensed add-on lists, imported from the page
            DataTable<?> table = (DataTable<?>) tester.getComponentFromLastRenderedPage(
                    "form:crowdGroupConfigPanel:form:groupTable");
            Set<CrowdGroup> groups = addon.findCrowdGroups("bob", settings("app-pw"));
            groups.forEach(group -> group.setImportIntoArtifactory(group.getGroupName().equals("leads")));
            ((GroupTableDataProvider) table.getDataProvider()).setData(groups);
            tester.executeAjaxEvent("form:crowdGroupConfigPanel:form:importGroup", "onclick");
            tester.assertInfoMessages("Groups imported successfully");
        } finally {
            tester.destroy();
        }
        assertEquals("crowd", context.beanForType(UserGroupService.class).getAllExternalGroups().get("leads").getRealm());
        assertNull(context.beanForType(UserGroupService.class).getAllExternalGroups().get("devs"));
    }
}
