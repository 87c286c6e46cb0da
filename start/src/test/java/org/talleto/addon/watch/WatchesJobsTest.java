/*
 * Tests the watch add-on through its implementation bean inside a RunningProgram whose mail goes
 * to a GreenMail SMTP server. That server is started on a free local port before the program, and
 * stopped after the program closes. start also defines a reader user through the settings and
 * deploys two files into generic-local, so every test watches paths that already exist. Watchers
 * are added directly on the bean, while changes arrive over HTTP or through the core's user and
 * ACL services, so the add-on sees them as real events. Several tests edit settings after boot and
 * rely on the running program reading those edits.
 */
package org.talleto.addon.watch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.AclService;
import org.talleto.api.security.UserGroupService;
import org.talleto.fs.WatchersInfo;
import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.model.xstream.security.RepoPermissionTargetImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The watches add-on: the start serving on 127.0.0.1 with its mail service pointed at a GreenMail SMTP server on
 * 127.0.0.1 that the test starts. The add-on sits behind the licence check (addonByType answers the core's default),
 * so its jobs are tried on ArtifactWatchAddonImpl taken from the context by its own class; the storage and security
 * interceptors that mail watchers and drop watches are reached as the core reaches them.
 */
class WatchesJobsTest {

    private static final String OCTETS = "Content-Type: application/octet-stream";

    @TempDir
    File home;

    /**
     * The mail server is made anew for each test, so received messages are counted from zero.
     */
    private GreenMail smtp;
    /**
     * Kept as a field because tests change permissions in it after the program has started.
     */
    private Properties settings;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private ArtifactWatchAddonImpl watches;

    @BeforeEach
    void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(RunningProgram.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("mail.host", "127.0.0.1");
        settings.setProperty("mail.port", String.valueOf(smtp.getSmtp().getPort()));
        settings.setProperty("mail.from", "talleto@example.com");
        settings.setProperty("user.reader.password", "reader");
        settings.setProperty("user.reader.email", "reader@example.com");
        settings.setProperty("user.reader.permissions", "READ");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        watches = context.getBean(ArtifactWatchAddonImpl.class);
        // Two files under libs, so that both the folder and files inside it can be watched.
        deploy("libs/a-1.txt");
        deploy("libs/b-1.txt");
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        smtp.stop();
    }

    @Test
    void licenceCheckAnswersTheDefaultThatKeepsNoWatches() {
        // The add-on the manager hands out is not the implementation. It accepts addWatcher but
        // keeps nothing, and the call does not reach the implementation bean either, as the last
        // assertion checks.
        ArtifactWatchAddon addon = context.getBean(AddonsManager.class).addonByType(ArtifactWatchAddon.class);
        assertFalse(addon instanceof ArtifactWatchAddonImpl);
        addon.addWatcher(path("libs"), "admin");
        assertTrue(addon.getWatchers(path("libs")).isEmpty());
        assertTrue(watches.getWatchers(path("libs")).isEmpty());
    }

    @Test
    void watchUnwatchAndWhoWatches() {
        watches.addWatcher(path("libs"), "admin");
        watches.addWatcher(path("libs/a-1.txt"), "reader");
        assertTrue(watches.getWatchers(path("libs")).isUserWatching("admin"));

        // For a file, getAllWatchers returns the watchers of the file and of its ancestors, keyed
        // by path: two entries here, libs for admin and the file itself for reader.
        Map<RepoPath, WatchersInfo> all = watches.getAllWatchers(path("libs/a-1.txt"));
        assertEquals(2, all.size());
        assertTrue(all.get(path("libs")).isUserWatching("admin"));
        assertTrue(all.get(path("libs/a-1.txt")).isUserWatching("reader"));
        // admin watches the folder, so the nearest definition for b-1.txt is libs. reader only
        // watches a-1.txt, so for b-1.txt there is none and the answer is null.
        assertEquals(path("libs"), watches.getNearestWatchDefinition(path("libs/b-1.txt"), "admin").getFirst());
        assertNull(watches.getNearestWatchDefinition(path("libs/b-1.txt"), "reader"));

        watches.removeWatcher(path("libs/a-1.txt"), "reader");
        assertTrue(watches.getWatchers(path("libs/a-1.txt")).isEmpty());
        // Once its last watcher is gone, the file's entry drops out of the map and only libs
        // remains.
        assertEquals(1, watches.getAllWatchers(path("libs/a-1.txt")).size());
    }

    @Test
    void aChangeMailsTheWatchers() throws Exception {
        watches.addWatcher(path("libs"), "admin");
        watches.addWatcher(path("libs/a-1.txt"), "reader");

        // A new file under libs sends exactly one mail, to admin alone, because reader watches
        // only a-1.txt.
        deploy("libs/c-1.txt");
        // Mail is sent asynchronously, so the test waits up to 10 seconds until one message in
        // total has arrived.
        assertTrue(smtp.waitForIncomingEmail(10_000, 1));
        MimeMessage created = smtp.getReceivedMessages()[0];
        assertEquals("admin@example.com", created.getAllRecipients()[0].toString());
        assertEquals("Event Notification", created.getSubject());
        String body = GreenMailUtil.getBody(created);
        // The body carries the acting user, the client address and the event kind in brackets,
        // followed by the full repository path.
        assertTrue(body.contains("[deployer/127.0.0.1] [CREATED]"), body);
        assertTrue(body.contains("generic-local/libs/c-1.txt"), body);

        // Deleting a-1.txt reaches admin through libs and reader directly, so two more mails
        // arrive and the total becomes 3. Any status below 300 counts as success.
        assertTrue(program.call("DELETE", "generic-local/libs/a-1.txt", null, "deployer").status < 300);
        assertTrue(smtp.waitForIncomingEmail(10_000, 3));
        MimeMessage[] mails = smtp.getReceivedMessages();
        // Index 0 is the creation mail. The order of the two delete mails is not fixed, so their
        // recipients are compared as a set.
        for (int i = 1; i < 3; i++) {
            assertTrue(GreenMailUtil.getBody(mails[i]).contains("[DELETED]"));
        }
        assertEquals(java.util.Set.of("admin@example.com", "reader@example.com"), java.util.Set.of(
                mails[1].getAllRecipients()[0].toString(), mails[2].getAllRecipients()[0].toString()));
    }

    @Test
    void watchesDroppedWhenAUserLosesAccess() throws Exception {
        watches.addWatcher(path("libs"), "admin");
        watches.addWatcher(path("libs"), "reader");
        watches.addWatcher(path("libs/a-1.txt"), "deployer");

        // Deleting a user drops that user's watches at once, with no waiting.
        context.getBean(UserGroupService.class).deleteUser("deployer");
        assertTrue(watches.getWatchers(path("libs/a-1.txt")).isEmpty());

        // READ is taken from reader in the settings, and then an ACL update for a new target sets
        // off the security interceptor's check. The watches are not dropped synchronously, hence
        // the polling below.
        settings.setProperty("user.reader.permissions", "");
        MutableRepoAclImpl acl = new MutableRepoAclImpl();
        acl.setPermissionTarget(new RepoPermissionTargetImpl("libs-readers"));
        context.getBean(AclService.class).updateAcl(acl);
        // Polls every 50 ms for up to 10 seconds, then asserts: reader's watch is gone while
        // admin's remains.
        long deadline = System.currentTimeMillis() + 10_000;
        while (watches.getWatchers(path("libs")).isUserWatching("reader") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(watches.getWatchers(path("libs")).isUserWatching("reader"));
        assertTrue(watches.getWatchers(path("libs")).isUserWatching("admin"));
    }

    /**
     * A blank watcher name is passed over; a user who may not read a path sees no watchers on it.
     */
    @Test
    void blankWatcherAndUnreadablePath() {
        watches.addWatcher(path("libs"), " ");
        assertTrue(watches.getWatchers(path("libs")).isEmpty());

        watches.addWatcher(path("libs"), "admin");
        // nobody is given no permissions and set as the current user on this thread. The finally
        // block clears it, so the last check runs as before and shows that admin's watch was
        // hidden, not deleted.
        settings.setProperty("user.nobody.permissions", "");
        AuthenticationHolder.setUsername("nobody");
        try {
            assertTrue(watches.getWatchers(path("libs")).isEmpty());
            assertTrue(watches.getAllWatchers(path("libs/a-1.txt")).isEmpty());
        } finally {
            AuthenticationHolder.clear();
        }
        assertFalse(watches.getWatchers(path("libs")).isEmpty());
    }

    private void deploy(String path) throws Exception {
        // The file content is simply its own path in UTF-8, and each deploy must answer 201.
        assertEquals(201, program.send("PUT", "generic-local/" + path, path.getBytes(StandardCharsets.UTF_8),
                "deployer", OCTETS).status);
    }

    private static RepoPath path(String path) {
        // Every path in these tests lies in generic-local.
        return RepoPathFactory.create("generic-local", path);
    }
}
