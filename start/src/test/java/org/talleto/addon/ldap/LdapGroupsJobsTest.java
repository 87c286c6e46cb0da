/*
 * Tests the LDAP group add-ons against a fresh program booted for each test. Its settings name an
 * LDAP server "corp" and a group setting "corp-groups", both pointed at an UnboundID in-memory
 * directory on a loopback port. The directory holds two people and three groups: Devs (alice,
 * bob), ops (alice) and qa, whose only member is absent. The group add-on, the web add-on and the
 * groups populator are taken from the context by their own classes, past the licence check. The
 * tests cover browsing, import into external groups, groups found at login, error reporting and
 * the web UI form. A test may change the settings descriptor in place, and the next test's fresh
 * boot starts from the settings again.
 */
package org.talleto.addon.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.LdapGroupAddon;
import org.talleto.addon.ldap.provider.ArtifactoryLdapGroupsPopulator;
import org.talleto.addon.ldapgroup.LdapUserGroup;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.webapp.wicket.page.config.security.LdapGroupListPanel;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserGroupInfo;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The LDAP group jobs: the start booted with an LDAP server and an LDAP group setting in its settings, over an
 * in-memory directory that the test serves on 127.0.0.1. The group add-ons sit behind the licence check, so they
 * are taken from the context by their own class.
 */
class LdapGroupsJobsTest {

    /**
     * The root entry; every directory entry, and the relative DNs in the settings, sit under it.
     */
    private static final String BASE = "dc=example,dc=com";

    @TempDir
    File home;

    private InMemoryDirectoryServer directory;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=manager," + BASE, "manager-pw");
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        // A null schema turns off schema checking in the in-memory server.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
        directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        for (String user : new String[]{"alice", "bob"}) {
            directory.add("dn: uid=" + user + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + user,
                    "cn: " + user, "sn: " + user, "userPassword: " + user + "-pw");
        }
        // The group is named "Devs" with a capital; the add-on reports it as "devs", while the
        // stored DN keeps the capital.
        directory.add("dn: cn=Devs,ou=groups," + BASE, "objectClass: groupOfUniqueNames", "cn: Devs",
                "description: developers", "uniqueMember: uid=alice,ou=people," + BASE,
                "uniqueMember: uid=bob,ou=people," + BASE);
        directory.add("dn: cn=ops,ou=groups," + BASE, "objectClass: groupOfUniqueNames", "cn: ops",
                "description: operators", "uniqueMember: uid=alice,ou=people," + BASE);
        // carol has no entry of her own, so qa is found as a group but matches no user.
        directory.add("dn: cn=qa,ou=groups," + BASE, "objectClass: groupOfUniqueNames", "cn: qa",
                "description: testers", "uniqueMember: uid=carol,ou=people," + BASE);
        // The server must listen before the settings are built, because the URL needs the chosen
        // port.
        directory.startListening();

        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // The URL carries the base DN, so the search base and the group base DN are given relative
        // to it.
        settings.setProperty("ldap.corp.url", "ldap://127.0.0.1:" + directory.getListenPort() + "/" + BASE);
        settings.setProperty("ldap.corp.searchBase", "ou=people");
        settings.setProperty("ldap.corp.searchFilter", "(uid={0})");
        settings.setProperty("ldap.corp.managerDn", "cn=manager," + BASE);
        settings.setProperty("ldap.corp.managerPassword", "manager-pw");
        // Ties the group setting to the LDAP server by its name, "corp".
        settings.setProperty("ldapGroup.corp-groups.enabledLdap", "corp");
        settings.setProperty("ldapGroup.corp-groups.groupBaseDn", "ou=groups");
        settings.setProperty("ldapGroup.corp-groups.filter", "(objectClass=groupOfUniqueNames)");
        settings.setProperty("ldapGroup.corp-groups.groupMemberAttribute", "uniqueMember");
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        // The true argument also closes connections that are still open.
        directory.shutDown(true);
    }

    private LdapGroupSetting groupSetting() {
        // The settings define one group setting, so the first enabled one is "corp-groups".
        return context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                .getEnabledLdapGroupSettings().get(0);
    }

    private static Set<String> names(Set<LdapUserGroup> groups) {
        // Collected into a TreeSet; it still equals other Set types that hold the same names.
        return groups.stream().map(LdapUserGroup::getGroupName).collect(Collectors.toCollection(TreeSet::new));
    }

    private void importAll() {
        LdapGroupAddonImpl addon = context.beanForType(LdapGroupAddonImpl.class);
        Set<LdapUserGroup> groups = addon.refreshLdapGroups(null, groupSetting(), new BasicStatusHolder());
        // All three groups are imported as STATIC, and the call returns how many it imported.
        assertEquals(3, addon.importLdapGroupsToArtifactory(new ArrayList<>(groups), LdapGroupPopulatorStrategies.STATIC));
    }

    @Test
    void browseAndImportGroups() {
        LdapGroupAddonImpl addon = context.beanForType(LdapGroupAddonImpl.class);
        BasicStatusHolder status = new BasicStatusHolder();
        // A null user lists every group under the group base.
        assertEquals(new TreeSet<>(Arrays.asList("devs", "ops", "qa")),
                names(addon.refreshLdapGroups(null, groupSetting(), status)));
        // With a user name, only that user's groups are listed; bob is in Devs only.
        assertEquals(Set.of("devs"), names(addon.refreshLdapGroups("bob", groupSetting(), status)));
        assertFalse(status.isError());

        importAll();
        UserGroupService userGroups = context.beanForType(UserGroupService.class);
        assertEquals(Set.of("devs", "ops", "qa"), userGroups.getAllExternalGroups().keySet());
        // The realm attributes record the name, the strategy and the group DN, the DN still with
        // "Devs" as stored.
        assertEquals("ldapGroupName=devs;groupsStrategy=STATIC;groupDn=cn=Devs,ou=groups," + BASE,
                userGroups.getAllExternalGroups().get("devs").getRealmAttributes());
        assertEquals("ldap", userGroups.getAllExternalGroups().get("devs").getRealm());
    }

    @Test
    void listUserGroupNames() {
        LdapGroupAddonImpl addon = context.beanForType(LdapGroupAddonImpl.class);
        // Returns an array; alice is a member of Devs and ops.
        assertEquals(Set.of("devs", "ops"),
                new HashSet<>(Arrays.asList(addon.retrieveUserLdapGroups("alice", groupSetting()))));
        // a user the directory lacks: no names, the error is dropped
        assertEquals(0, addon.retrieveUserLdapGroups("nobody", groupSetting()).length);
    }

    @Test
    void hierarchicalGroupsAreFoundByName() throws Exception {
        // dave's dn holds the unit "admins"; the group of that name lists no members
        directory.add("dn: ou=admins,ou=people," + BASE, "objectClass: organizationalUnit", "ou: admins");
        directory.add("dn: uid=dave,ou=admins,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: dave",
                "cn: dave", "sn: dave", "userPassword: dave-pw");
        directory.add("dn: cn=admins,ou=groups," + BASE, "objectClass: groupOfUniqueNames", "cn: admins",
                "description: administrators");
        // HIERARCHICAL with member attribute "ou" finds groups by the units in the user's DN, not
        // by member lists. dave's DN holds ou=admins, which matches the group cn=admins.
        LdapGroupSetting setting = groupSetting();
        setting.setStrategy(LdapGroupPopulatorStrategies.HIERARCHICAL);
        setting.setGroupMemberAttribute("ou");
        assertEquals(Set.of("admins"), new HashSet<>(Arrays.asList(
                context.beanForType(LdapGroupAddonImpl.class).retrieveUserLdapGroups("dave", setting))));
    }

    @Test
    void directoryUserLogsInAndGetsItsGroups() throws Exception {
        importAll();
        AuthenticationManager login = context.beanForType(AuthenticationManager.class);
        assertEquals("alice", login.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-pw")).getName());
        assertThrows(BadCredentialsException.class,
                () -> login.authenticate(new UsernamePasswordAuthenticationToken("alice", "wrong")));
        // unlicensed, the core's default add-on attaches no groups at login
        assertFalse(context.beanForType(AddonsManager.class).addonByType(LdapGroupAddon.class)
                instanceof ArtifactoryLdapGroupsPopulator);
        UserGroupService userGroups = context.beanForType(UserGroupService.class);
        // The successful login above stored alice with no groups.
        assertTrue(userGroups.findUser("alice").getGroups().isEmpty());

        // the licensed add-on, from just behind the check: the imported groups alice is in, by her entry
        ArtifactoryLdapGroupsPopulator populator = context.beanForType(ArtifactoryLdapGroupsPopulator.class);
        // populateGroups needs a mutable user, so the stored one is copied.
        MutableUserInfo alice = org.talleto.factory.InfoFactoryHolder.get().copyUser(userGroups.findUser("alice"));
        populator.populateGroups("uid=alice,ou=people," + BASE, alice);
        assertEquals(Set.of("devs", "ops"), groupNames(alice.getGroups()));
        // populateGroups also writes the groups back, as the fresh read from the service shows.
        assertEquals(Set.of("devs", "ops"), groupNames(userGroups.findUser("alice").getGroups()));

        // by name, as the SSO filter asks, for a user the server knows
        login.authenticate(new UsernamePasswordAuthenticationToken("bob", "bob-pw"));
        Set<UserGroupInfo> groups = new HashSet<>();
        populator.addExternalGroups("bob", groups);
        assertEquals(Set.of("devs"), groupNames(groups));

        // alice leaves ops in the directory: her next login drops it from her stored groups
        directory.modify("dn: cn=ops,ou=groups," + BASE, "changetype: modify", "delete: uniqueMember",
                "uniqueMember: uid=alice,ou=people," + BASE);
        // The passed set is thrown away; the result is read back from the stored user.
        populator.addExternalGroups("alice", new HashSet<>());
        assertEquals(Set.of("devs"), groupNames(userGroups.findUser("alice").getGroups()));
    }

    private static Set<String> groupNames(Set<UserGroupInfo> groups) {
        return groups.stream().map(UserGroupInfo::getGroupName).collect(Collectors.toSet());
    }

    @Test
    void wrongManagerPasswordIsReported() {
        context.beanForType(CentralConfigService.class).getDescriptor().getSecurity().getLdapSettings("corp")
                .setManagerPassword("not-it");
        LdapGroupAddonImpl addon = context.beanForType(LdapGroupAddonImpl.class);
        BasicStatusHolder status = new BasicStatusHolder();
        assertTrue(addon.refreshLdapGroups(null, groupSetting(), status).isEmpty());
        assertTrue(status.isError());
        // 49 is the LDAP result code for invalid credentials; the message is shown if the check
        // fails.
        assertTrue(status.getStatusMsg().contains("49"), status.getStatusMsg());
    }

    @Test
    void disabledLdapAndUnknownServerGiveNoGroups() {
        LdapGroupAddonImpl addon = context.beanForType(LdapGroupAddonImpl.class);
        LdapGroupSetting unknown = new LdapGroupSetting();
        // "elsewhere" names no configured server, and the status message names it.
        unknown.setEnabledLdap("elsewhere");
        BasicStatusHolder status = new BasicStatusHolder();
        assertTrue(addon.refreshLdapGroups(null, unknown, status).isEmpty());
        assertTrue(status.getStatusMsg().contains("elsewhere"), status.getStatusMsg());

        // With corp disabled, no enabled server is left for the group setting.
        context.beanForType(CentralConfigService.class).getDescriptor().getSecurity().getLdapSettings("corp")
                .setEnabled(false);
        status = new BasicStatusHolder();
        assertTrue(addon.refreshLdapGroups(null, groupSetting(), status).isEmpty());
        assertEquals("No LDAP settings were configured", status.getStatusMsg());
    }

    /**
     * A page of the web UI that holds the panels the LDAP groups web add-on gives, the licensed one taken from just
     * behind the check.
     */
    static class AddonPage extends WebPage implements IMarkupResourceStreamProvider {

        /**
         * The list panel is built first because the group panel is handed it. The three panels
         * must carry the ids the markup below uses: ldapGroupListPanel, content and ldapListPanel.
         */
        AddonPage(LdapGroupWebAddonImpl addon, CreateUpdateAction action, LdapGroupSetting setting) {
            LdapGroupListPanel list = (LdapGroupListPanel) addon.getLdapGroupConfigurationPanel("ldapGroupListPanel");
            add(list, addon.getLdapGroupPanel(action, setting, list), addon.getLdapListPanel("ldapListPanel"));
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            // Inline markup with one div for each panel, so the page needs no markup file.
            return new StringResourceStream("<html><body><div wicket:id='ldapGroupListPanel'></div>"
                    + "<div wicket:id='content'></div><div wicket:id='ldapListPanel'></div></body></html>");
        }
    }

    @Test
    void createAndEditGroupSettingInTheWebUi() {
        MockApplication app = new MockApplication();
        WicketTester tester = new WicketTester(app);
        // Panels created on this app get their Spring beans from the booted program's context.
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        try {
            LdapGroupWebAddonImpl addon = context.beanForType(LdapGroupWebAddonImpl.class);
            tester.startPage(new AddonPage(addon, CreateUpdateAction.CREATE, new LdapGroupSetting()));
            tester.assertContains("corp"); // the LDAP server list
            FormTester form = tester.newFormTester("content:form");
            form.setValue("settingsBorder:settingsBorder_body:groupSettingsPanel:form:name", "web-groups");
            // Index 1 of the server choice leads to "corp", as the check on enabledLdap below
            // shows.
            form.select("settingsBorder:settingsBorder_body:groupSettingsPanel:form:enabledLdap", 1);
            form.setValue("configurationBorder:configurationBorder_body:groupConfigurationPanel:form:groupBaseDn",
                    "ou=groups");
            // Submits the form through its Ajax event, which saves the setting into the central
            // config.
            tester.executeAjaxEvent("content:form:submit", "onclick");
            LdapGroupSetting created = context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                    .getLdapGroupSettings().stream().filter(setting -> "web-groups".equals(setting.getName()))
                    .findFirst().orElseThrow(AssertionError::new);
            assertEquals("corp", created.getEnabledLdap());
            // The strategy and member attribute were never set in the form, so these are the
            // defaults the new setting receives.
            assertEquals(LdapGroupPopulatorStrategies.STATIC, created.getStrategy());
            assertEquals("uniqueMember", created.getGroupMemberAttribute());
            tester.assertContains("web-groups"); // the group list is shown again

            // A new page in UPDATE mode on the saved setting; only the group base DN is changed.
            tester.startPage(new AddonPage(addon, CreateUpdateAction.UPDATE, created));
            form = tester.newFormTester("content:form");
            form.setValue("configurationBorder:configurationBorder_body:groupConfigurationPanel:form:groupBaseDn",
                    "ou=teams");
            tester.executeAjaxEvent("content:form:submit", "onclick");
            assertEquals("ou=teams", context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                    .getLdapGroupSettings().stream().filter(setting -> "web-groups".equals(setting.getName()))
                    .findFirst().orElseThrow(AssertionError::new).getGroupBaseDn());
        } finally {
            // Runs in finally, so the tester is torn down even when an assertion fails.
            tester.destroy();
        }
    }
}
