package org.talleto.addon.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.plugin.storage.AfterCreateAction;
import org.talleto.addon.rest.RestAddonImpl;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.repo.RepoPathFactory;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.AuthenticationHolder;
import org.talleto.security.MutableGroupInfo;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import static org.junit.jupiter.api.Assertions.*;

/**
 * User plugins: Groovy scripts of the home's etc/plugins, loaded when the program starts if the licence allows the
 * plugins add-on. It doesn't (the core reaches the add-on through addonByType, which answers the core's default
 * add-on), so the scripts are loaded, and their jobs, realms, executions, storage actions, deploy, reload and listing
 * run, from just behind the check: on the add-on bean taken from the context by its own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginsJobsTest {

    @TempDir
    static File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private PluginsAddonImpl addon;
    private File out;

    @BeforeAll
    void start() throws Exception {
        out = new File(home, "out.txt");
        File plugins = new File(home, "etc/plugins");
        String outPath = out.getAbsolutePath().replace("\\", "/");
        FileUtils.write(new File(plugins, "hello.groovy"), ""
                + "executions {\n"
                + "  hello(httpMethod: 'GET', users: ['deployer'], params: [name: 'who']) { params ->\n"
                + "    message = 'hello ' + params['name'][0] + ' from ' + security.currentUsername()\n"
                + "    status = 200\n"
                + "  }\n"
                + "}\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(plugins, "events.groovy"), ""
                + "def out = new File('" + outPath + "')\n"
                + "storage {\n"
                + "  afterCreate { item -> out << 'created ' + item.repoPath.id + '\\n' }\n"
                + "}\n"
                + "jobs {\n"
                + "  tick(interval: 100, delay: 0) { out << 'tick\\n' }\n"
                + "}\n"
                + "realms {\n"
                + "  pluginRealm(autoCreateUsers: false) {\n"
                + "    authenticate { username, credentials -> username == 'plugin-user' && credentials == 'secret' }\n"
                + "  }\n"
                + "  memberRealm(autoCreateUsers: true) {\n"
                + "    authenticate { username, credentials -> user.email = 'member@example.com'; username == 'member' }\n"
                + "  }\n"
                + "}\n", StandardCharsets.UTF_8);
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        addon = context.getBean(PluginsAddonImpl.class);
        // nothing was loaded at start: the licence check refused
        assertTrue(addon.getPluginsStatus().isEmpty());
        assertEquals(200, addon.reloadPlugins(false, true).getStatus());
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    @AfterEach
    void noUser() {
        AuthenticationHolder.clear();
    }

    @Test
    void loadedScriptsAreListed() {
        // the core's way in answers the default add-on: no plugin is listed or run there
        PluginsAddon core = context.getBean(AddonsManager.class).addonByType(PluginsAddon.class);
        assertTrue(core.isDefault());
        assertTrue(core.getPluginsStatus().isEmpty());

        assertEquals("Loaded", addon.getPluginsStatus().get("hello.groovy"));
        assertEquals("Loaded", addon.getPluginsStatus().get("events.groovy"));
        List<PluginInfo> executions = addon.getPluginInfo("executions").get("executions");
        assertEquals("hello", executions.get(0).getName());
        assertEquals(Collections.singletonMap("name", "who"), executions.get(0).getParams().get("params"));
    }

    @Test
    void executionRunsForItsUsersAndMethod() {
        // the REST add-on's way in (RestAddonImpl) asks addonByType: the default add-on knows no execution
        AuthenticationHolder.setUsername("deployer");
        ResponseCtx refused = context.getBean(RestAddonImpl.class).runPluginExecution("hello", "GET",
                Collections.emptyMap(), null, false);
        assertEquals(404, refused.getStatus());
        assertEquals("No execution plugin named 'hello'", refused.getMessage());

        Map<String, List<String>> params = Collections.singletonMap("name", Collections.singletonList("world"));
        ResponseCtx hello = addon.execute("hello", "GET", params, null, false);
        assertEquals(200, hello.getStatus());
        assertEquals("hello world from deployer", hello.getMessage());
        assertEquals(405, addon.execute("hello", "POST", params, null, false).getStatus());
        assertEquals(404, addon.execute("goodbye", "GET", params, null, false).getStatus());
        AuthenticationHolder.setUsername("anonymous");
        assertEquals(403, addon.execute("hello", "GET", params, null, false).getStatus());
    }

    @Test
    void storageActionRunsOnACreatedFile() throws Exception {
        // deployed over HTTP, the core tells the default add-on: the script's action doesn't run
        assertEquals(201, program.call("PUT", "generic-local/docs/a.txt", "first", "admin").status);
        assertEquals(201, program.call("PUT", "generic-local/docs/b.txt", "second", "admin").status);
        assertFalse(output().contains("created"), output());

        RepositoryService repositories = context.getBean(RepositoryService.class);
        for (String path : new String[]{"docs/a.txt", "docs/b.txt"}) {
            addon.execPluginActions(AfterCreateAction.class, null,
                    repositories.getFileInfo(RepoPathFactory.create("generic-local", path)));
        }
        assertTrue(output().contains("created generic-local:docs/a.txt\ncreated generic-local:docs/b.txt\n"),
                output());
    }

    @Test
    void jobRunsOnSchedule() throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        while (output().split("tick", -1).length < 3 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(output().split("tick", -1).length >= 3, output());
    }

    @Test
    void realmLogsItsUserIn() throws Exception {
        assertEquals(201, program.call("PUT", "generic-local/realm/c.txt", "third", "admin").status);
        RunningProgram.Answer in = program.call("GET", "generic-local/realm/c.txt", null, null,
                basic("plugin-user", "secret"));
        assertEquals(200, in.status, in.text);
        assertEquals("third", in.text);
        assertEquals(401, program.call("GET", "generic-local/realm/c.txt", null, null,
                basic("plugin-user", "wrong")).status);
    }

    @Test
    void realmLoginKeepsTheGroupsTheRealmDoesNotSet() throws Exception {
        assertEquals(201, program.call("PUT", "generic-local/realm/d.txt", "fourth", "admin").status);
        assertEquals(200, program.call("GET", "generic-local/realm/d.txt", null, null, basic("member", "pw")).status);
        UserGroupService users = context.beanForType(UserGroupService.class);
        MutableGroupInfo readers = InfoFactoryHolder.get().createGroup();
        readers.setGroupName("readers");
        users.createGroup(readers);
        users.addUsersToGroup("readers", List.of("member"));
        assertEquals(200, program.call("GET", "generic-local/realm/d.txt", null, null, basic("member", "pw")).status);
        assertTrue(users.findUser("member").isInGroup("readers"));
        assertEquals("member@example.com", users.findUser("member").getEmail());
    }

    @Test
    void deployReloadAndDownload() throws Exception {
        AuthenticationHolder.setUsername("admin");
        assertEquals("User plugins are not supported", context.getBean(RestAddonImpl.class)
                .deployPlugin(new StringReader("executions { }"), "refused").getMessage());
        assertFalse(new File(home, "etc/plugins/refused.groovy").exists());

        ResponseCtx deployed = addon.deployPlugin(new StringReader("executions { added { params -> message = 'added' } }"),
                "added");
        assertEquals(200, deployed.getStatus(), deployed.getMessage());
        assertEquals("added", addon.execute("added", "GET", Collections.emptyMap(), null, false).getMessage());
        try (InputStream source = addon.downloadPlugin("added").getInputStream()) {
            assertTrue(new String(source.readAllBytes(), StandardCharsets.UTF_8).contains("'added'"));
        }
        assertEquals(403, addon.downloadPlugin("../etc/x").getStatus());

        // nothing changed since: nothing to reload
        ResponseCtx unchanged = addon.reloadPlugins(false, true);
        assertEquals(200, unchanged.getStatus());
        assertEquals("Nothing to reload. All plugins are up to date.", unchanged.getMessage());

        File script = new File(home, "etc/plugins/added.groovy");
        FileUtils.write(script, "executions { added { params -> message = 'changed' } }", StandardCharsets.UTF_8);
        script.setLastModified(script.lastModified() + 2000);
        ResponseCtx reloaded = addon.reloadPlugins(false, true);
        assertEquals(200, reloaded.getStatus());
        assertEquals("Successfully loaded:  added.groovy", reloaded.getMessage());
        assertEquals("changed", addon.execute("added", "GET", Collections.emptyMap(), null, false).getMessage());
    }

    @Test
    void scriptWithASyntaxErrorIsReported() throws Exception {
        ResponseCtx deployed = addon.deployPlugin(new StringReader("executions { broken( {"), "broken.groovy");
        assertEquals(500, deployed.getStatus());
        assertTrue(deployed.getMessage().contains("Unexpected input"), deployed.getMessage());
        assertTrue(addon.getPluginsStatus().get("broken.groovy").startsWith("Failed"));

        File script = new File(home, "etc/plugins/broken.groovy");
        script.setLastModified(script.lastModified() + 2000);
        ResponseCtx reloaded = addon.reloadPlugins(false, true);
        assertEquals(400, reloaded.getStatus());
        assertTrue(reloaded.getMessage().endsWith("Failed loading: broken.groovy"), reloaded.getMessage());
        // the other plugins still run
        assertEquals("Loaded", addon.getPluginsStatus().get("hello.groovy"));
        assertTrue(script.delete());
        addon.reloadPlugins(false, true);
    }

    @Test
    void systemImportCopiesScriptsFromJustBehindTheCheck() throws Exception {
        File system = new File(home, "system");
        FileUtils.write(new File(system, "etc/plugins/imported.groovy"), "executions { }", StandardCharsets.UTF_8);
        File imported = new File(home, "etc/plugins/imported.groovy");
        // over HTTP the core asks addonByType: the default add-on copies no script
        RunningProgram.Answer answer = program.call("POST", "api/import/system",
                "{\"importPath\": \"" + system.getPath() + "\"}", "admin");
        assertEquals(200, answer.status, answer.text);
        assertFalse(imported.exists());

        MutableStatusHolder status = new MutableStatusHolder();
        addon.importFrom(new ImportSettings(system, status));
        assertTrue(imported.isFile());
        // the scripts are not exported
        addon.exportTo(new ExportSettings(new File(home, "exported"), status));
        assertFalse(new File(home, "exported/etc/plugins").exists());
        assertFalse(status.isError());
        assertTrue(imported.delete());
    }

    private String output() throws IOException {
        return out.exists() ? FileUtils.readFileToString(out, StandardCharsets.UTF_8) : "";
    }

    private static String basic(String user, String password) {
        return "Authorization: Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
