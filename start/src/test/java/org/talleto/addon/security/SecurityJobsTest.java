package org.talleto.addon.security;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.SecurityResourceAddon;
import org.talleto.addon.SecurityResourceAddonDefault;
import org.talleto.api.security.UserGroupService;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.security.AuthenticationHolder;
import org.talleto.security.GroupConfigurationImpl;
import org.talleto.security.PermissionTargetConfigurationImpl;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.UserConfigurationImpl;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The security REST jobs (users, groups, permission targets). The core's /api/security route asks
 * addonByType(SecurityResourceAddon), which unlicensed is the core's default add-on; so the jobs are run from just
 * behind the licence check, on the SecurityResourceAddonImpl bean of the running program, with requests made here as
 * the route would hand them over. Logins of the users made go over HTTP.
 */
class SecurityJobsTest {

    @TempDir
    static File home;

    private static RunningProgram program;
    private static SecurityResourceAddonImpl addon;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/api/");
        addon = program.boot().getContext().beanForType(SecurityResourceAddonImpl.class);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @BeforeEach
    void asAdmin() {
        AuthenticationHolder.setUsername("admin");
    }

    @AfterEach
    void clear() {
        AuthenticationHolder.clear();
    }

    /**
     * A request as the route hands it over: the program's address and the body.
     */
    private static HttpServletRequest request(String body) {
        java.net.URI base = java.net.URI.create(program.url(""));
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
        Map<String, Object> calls = Map.of("getScheme", "http", "getServerName", base.getHost(),
                "getServerPort", base.getPort(), "getContextPath", "", "getInputStream", stream);
        return (HttpServletRequest) Proxy.newProxyInstance(SecurityJobsTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> calls.get(method.getName()));
    }

    private static Response put(String type, String key, String json) throws Exception {
        return addon.createOrReplaceSecurityEntity(type, key, request(json));
    }

    private static Response post(String type, String key, String json) throws Exception {
        return addon.updateSecurityEntity(type, key, request(json));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> names(Response list) {
        return ((Set<SecurityEntityListItem>) list.getEntity()).stream().map(SecurityEntityListItem::getName)
                .collect(Collectors.toSet());
    }

    private static RunningProgram.Answer whoami(String user, String password) throws Exception {
        return program.call("GET", "npm/npm/-/whoami", null, null, "Authorization: Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void licenceCheckRefusesTheRoute() throws Exception {
        assertTrue(program.boot().getContext().beanForType(AddonsManager.class)
                .addonByType(SecurityResourceAddon.class) instanceof SecurityResourceAddonDefault);
        RunningProgram.Answer answer = program.call("GET", "security/users", null, "admin");
        assertEquals(400, answer.status);
        assertEquals("This REST API is available only with a licence", answer.text);
    }

    @Test
    void createUserWhoThenLogsIn() throws Exception {
        assertEquals(201, put("users", "carol", "{\"email\":\"carol@example.com\",\"password\":\"carol-pw\"}")
                .getStatus());
        assertEquals("{\"username\":\"carol\"}", whoami("carol", "carol-pw").text);
        assertEquals(401, whoami("carol", "wrong").status);
        // stored salted and hashed, as an update stores it, not as given
        assertNotEquals("carol-pw", program.boot().getContext().beanForType(UserGroupService.class)
                .findUser("carol").getPassword());
    }

    @Test
    void createGroupAndPermissionTarget() throws Exception {
        assertEquals(201, put("groups", "readers", "{\"description\":\"who reads\"}").getStatus());
        assertEquals(201, put("permissions", "npm-writers", "{\"repositories\":[\"npm-local\",\"npm-remote-cache\"],"
                + "\"principals\":{\"users\":{\"deployer\":[\"r\",\"w\"]},\"groups\":{\"readers\":[\"r\"]}}}")
                .getStatus());

        PermissionTargetConfigurationImpl target = (PermissionTargetConfigurationImpl)
                addon.getSecurityEntity("permissions", "npm-writers", false).getEntity();
        // the remote's cache is shown as the remote
        assertEquals(List.of("npm-local", "npm-remote"), target.getRepositories());
        assertEquals("**", target.getIncludesPattern());
        assertEquals(Set.of("r", "w"), target.getPrincipals().getUsers().get("deployer"));
        assertEquals(Map.of("readers", Set.of("r")), target.getPrincipals().getGroups());
    }

    @Test
    void listUsersGroupsAndPermissionTargets() throws Exception {
        put("users", "erin", "{\"email\":\"erin@example.com\",\"password\":\"erin-pw\"}");
        put("groups", "auditors", "{}");
        put("permissions", "all-read", "{\"repositories\":[\"ANY\"]}");

        Response users = addon.getSecurityEntities(request(""), "users");
        assertTrue(names(users).containsAll(Set.of("admin", "deployer", "erin")), names(users).toString());
        @SuppressWarnings("unchecked")
        SecurityEntityListItem erin = ((Set<SecurityEntityListItem>) users.getEntity()).stream()
                .filter(item -> item.getName().equals("erin")).findFirst().orElseThrow();
        assertEquals(program.url("security/users/erin"), erin.getUri());
        assertTrue(names(addon.getSecurityEntities(request(""), "groups")).contains("auditors"));
        assertTrue(names(addon.getSecurityEntities(request(""), "permissions")).contains("all-read"));
        assertEquals(400, addon.getSecurityEntities(request(""), "robots").getStatus());
    }

    @Test
    void getUserAndGroupWithItsMembers() throws Exception {
        put("groups", "testers", "{\"description\":\"who tests\"}");
        put("users", "frank", "{\"email\":\"frank@example.com\",\"password\":\"frank-pw\",\"groups\":[\"testers\"]}");

        UserConfigurationImpl frank = (UserConfigurationImpl) addon.getSecurityEntity("users", "frank", false)
                .getEntity();
        assertEquals("frank@example.com", frank.getEmail());
        assertEquals(Set.of("testers"), frank.getGroups());
        assertFalse(frank.isAdmin());

        GroupConfigurationImpl testers = (GroupConfigurationImpl) addon.getSecurityEntity("groups", "testers", true)
                .getEntity();
        assertEquals("who tests", testers.getDescription());
        assertEquals(List.of("frank"), testers.getUserNames());
        assertNull(((GroupConfigurationImpl) addon.getSecurityEntity("groups", "testers", false).getEntity())
                .getUserNames());

        assertEquals(404, addon.getSecurityEntity("users", "nobody", false).getStatus());
        assertEquals(404, addon.getSecurityEntity("groups", "nobody", false).getStatus());
        assertEquals(404, addon.getSecurityEntity("permissions", "nobody", false).getStatus());
    }

    @Test
    void updateUserAndGroup() throws Exception {
        put("users", "gina", "{\"email\":\"gina@example.com\",\"password\":\"old-pw\"}");
        put("groups", "ops", "{}");

        assertEquals(200, post("users", "gina", "{\"email\":\"gina@ops.example.com\",\"password\":\"new-pw\"}")
                .getStatus());
        assertEquals(401, whoami("gina", "old-pw").status);
        assertEquals("{\"username\":\"gina\"}", whoami("gina", "new-pw").text);

        assertEquals(200, post("groups", "ops", "{\"description\":\"operators\",\"userNames\":[\"gina\"]}")
                .getStatus());
        UserGroupService users = program.boot().getContext().beanForType(UserGroupService.class);
        assertEquals("operators", users.findGroup("ops").getDescription());
        assertTrue(users.findUser("gina").isInGroup("ops"));
        assertEquals("gina@ops.example.com", users.findUser("gina").getEmail());

        assertEquals(404, post("users", "nobody", "{\"email\":\"n@example.com\"}").getStatus());
        assertEquals(404, post("groups", "nobody", "{}").getStatus());
    }

    @Test
    void deleteUserGroupAndPermissionTarget() throws Exception {
        put("groups", "leavers", "{}");
        put("users", "hank", "{\"email\":\"hank@example.com\",\"password\":\"hank-pw\",\"groups\":[\"leavers\"]}");
        put("permissions", "old-target", "{\"repositories\":[\"npm-local\"]}");

        assertEquals("Group 'leavers' has been removed successfully.",
                addon.deleteSecurityEntity("groups", "leavers").getEntity());
        UserGroupService users = program.boot().getContext().beanForType(UserGroupService.class);
        assertFalse(users.findUser("hank").isInGroup("leavers"));
        assertEquals(200, addon.deleteSecurityEntity("users", "hank").getStatus());
        assertEquals(404, addon.getSecurityEntity("users", "hank", false).getStatus());
        assertEquals(401, whoami("hank", "hank-pw").status);
        assertEquals(200, addon.deleteSecurityEntity("permissions", "old-target").getStatus());
        assertEquals(404, addon.getSecurityEntity("permissions", "old-target", false).getStatus());

        assertEquals(404, addon.deleteSecurityEntity("users", "hank").getStatus());
        assertEquals(404, addon.deleteSecurityEntity("groups", "leavers").getStatus());
        assertEquals(404, addon.deleteSecurityEntity("permissions", "old-target").getStatus());
        assertEquals(400, addon.deleteSecurityEntity("robots", "x").getStatus());
    }

    @Test
    void nonAdminIsRefused() {
        AuthenticationHolder.setUsername("deployer");
        assertEquals(403, assertThrows(AuthorizationRestException.class,
                () -> addon.getSecurityEntities(request(""), "users")).getResponse().getStatus());
        assertThrows(AuthorizationRestException.class, () -> addon.getSecurityEntity("users", "admin", false));
        assertThrows(AuthorizationRestException.class, () -> put("users", "mallory", "{\"email\":\"m@example.com\","
                + "\"password\":\"x\",\"admin\":true}"));
        assertThrows(AuthorizationRestException.class, () -> post("users", "deployer", "{\"admin\":true}"));
        assertThrows(AuthorizationRestException.class, () -> addon.deleteSecurityEntity("users", "admin"));
    }

    @Test
    void userRulesRefuseBadBodies() throws Exception {
        assertEquals(409, put("users", "ivan", "{\"name\":\"other\",\"email\":\"i@example.com\",\"password\":\"p\"}")
                .getStatus());
        assertEquals(400, put("users", "iv/an", "{\"email\":\"i@example.com\",\"password\":\"p\"}").getStatus());
        assertEquals(400, put("users", "ivan", "{\"email\":\"<script>x</script>\",\"password\":\"p\"}").getStatus());
        assertEquals("Please provide a valid user email.", put("users", "ivan", "{\"password\":\"p\"}").getEntity());
        assertEquals("Please provide a valid user password.",
                put("users", "ivan", "{\"email\":\"i@example.com\"}").getEntity());
        assertEquals("Admin users cannot have a non-updatable profile.", put("users", "ivan",
                "{\"email\":\"i@example.com\",\"password\":\"p\",\"admin\":true,\"profileUpdatable\":false}")
                .getEntity());
        assertEquals("Unable to find group by name 'ghosts'.", put("users", "ivan",
                "{\"email\":\"i@example.com\",\"password\":\"p\",\"groups\":[\"ghosts\"]}").getEntity());
        // a refused update leaves the user as it was
        assertEquals(400, post("users", "deployer",
                "{\"email\":\"changed@example.com\",\"groups\":[\"ghosts\"]}").getStatus());
        assertEquals("deployer@example.com", program.boot().getContext().beanForType(UserGroupService.class)
                .findUser("deployer").getEmail());
        // a user in an admin group must stay admin
        put("groups", "admins", "{\"adminPrivileges\":true}");
        assertEquals(400, post("users", "deployer", "{\"groups\":[\"admins\"]}").getStatus());
    }

    @Test
    void groupAndPermissionRulesRefuseBadBodies() throws Exception {
        assertEquals(400, put("groups", "everyone-admin", "{\"adminPrivileges\":true,\"autoJoin\":true}").getStatus());
        assertEquals(409, put("groups", "a", "{\"name\":\"b\"}").getStatus());
        assertEquals("Permission target request missing repositories.", put("permissions", "t", "{}").getEntity());
        assertEquals("Permission target contains a reference to a non-existing repository 'no-such-repo'.",
                put("permissions", "t", "{\"repositories\":[\"no-such-repo\"]}").getEntity());
        org.talleto.rest.exception.BadRequestException unknownUser = assertThrows(
                org.talleto.rest.exception.BadRequestException.class, () -> put("permissions", "t",
                        "{\"repositories\":[\"npm-local\"],\"principals\":{\"users\":{\"ghost\":[\"r\"]}}}"));
        assertEquals(400, unknownUser.getResponse().getStatus());
        assertEquals(404, addon.getSecurityEntity("permissions", "t", false).getStatus());
    }
}
