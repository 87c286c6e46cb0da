package org.talleto.addon.sso;

import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.sso.page.config.security.sso.HttpSsoConfigPage;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import java.io.File;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * HTTP SSO: the start behind a reverse proxy that names the user in a request header, and its configuration page.
 */
class HttpSsoJobsTest {

    @TempDir
    File home;

    private RunningProgram program;

    private RunningProgram start(boolean noAutoUserCreation) throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("httpSso.proxied", "true");
        settings.setProperty("httpSso.remoteUserRequestVariable", "X-Forwarded-User");
        settings.setProperty("httpSso.noAutoUserCreation", String.valueOf(noAutoUserCreation));
        program = new RunningProgram(settings, "/api/npm/");
        return program;
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    @Test
    void proxiedUserLogsIn() throws Exception {
        start(false);
        assertEquals("{\"username\":\"carol\"}",
                program.call("GET", "npm/-/whoami", null, null, "X-Forwarded-User: carol").text);
        UserGroupService users = program.boot().getContext().beanForType(UserGroupService.class);
        assertEquals("http-sso", users.findUser("carol").getRealm());
        // no header: the proxy names nobody, the request stays anonymous
        assertEquals(400, program.get("npm/-/whoami").status);
    }

    @Test
    void unknownUserStaysUnsavedWithoutAutoCreation() throws Exception {
        start(true);
        assertEquals("{\"username\":\"dave\"}",
                program.call("GET", "npm/-/whoami", null, null, "X-Forwarded-User: dave").text);
        assertNull(program.boot().getContext().beanForType(UserGroupService.class).findUser("dave", false));
    }

    @Test
    void configurationPageSavesTheSettings() throws Exception {
        start(false);
        ArtifactoryApplicationContext context = program.boot().getContext();
        MockApplication app = new MockApplication();
        WicketTester tester = new WicketTester(app);
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        try {
            tester.startPage(HttpSsoConfigPage.class);
            // the page shows "auto create" for noAutoUserCreation=false, and the running setting stays as it was
            assertTrue(tester.getTagByWicketId("noAutoUserCreation").hasAttribute("checked"));
            assertFalse(context.beanForType(SecurityService.class).isNoHttpSsoAutoUserCreation());
            FormTester form = tester.newFormTester("httpSsoConfigPanel:form");
            form.setValue("remoteUserRequestVariable", "X-Remote-User");
            form.setValue("noAutoUserCreation", false);
            tester.executeAjaxEvent("httpSsoConfigPanel:buttons:1:save", "onclick");
            tester.assertInfoMessages("Successfully updated HTTP SSO settings");
        } finally {
            tester.destroy();
        }
        assertEquals("X-Remote-User", context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                .getHttpSsoSettings().getRemoteUserRequestVariable());
        assertTrue(context.beanForType(SecurityService.class).isNoHttpSsoAutoUserCreation());
        assertEquals("{\"username\":\"erin\"}",
                program.call("GET", "npm/-/whoami", null, null, "X-Remote-User: erin").text);
    }
}
