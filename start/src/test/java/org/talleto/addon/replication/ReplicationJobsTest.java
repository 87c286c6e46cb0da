package org.talleto.addon.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.extensions.markup.html.tabs.TabbedPanel;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.addon.replication.core.ReplicationAddonImpl;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.addon.replication.web.ReplicationWebAddonImpl;
import org.talleto.addon.replication.web.local.LocalRepoReplicationPanel;
import org.talleto.addon.wicket.ReplicationWebAddon;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.start.WicketRequest;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.OutboundReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.replication.ReplicationJobInfo;
import org.talleto.api.rest.replication.ReplicationStatusType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.replication.PushReplicationJob;
import org.talleto.repo.replication.RemoteReplicationJob;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.AuthenticationHolder;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.WorkQueueAsyncBeanPostProcessor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.UpstreamServer;

/**
 * Replication between two instances of the program on 127.0.0.1: "source" holds repl-local (pushed to the target's
 * repl-local2) and the remote repl-remote over the target's repl-local (pulled into its cache); "target" is the
 * other server. No licence is installed, so the replication add-on the core reaches (addonByType) is the default one:
 * each job is shown refused there, then run from just behind that check, on ReplicationAddonImpl taken from the
 * context by its own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReplicationJobsTest {

    @TempDir
    static File homes;

    private RunningProgram target;
    private RunningProgram source;

    @BeforeAll
    void startBoth() throws Exception {
        int targetPort = RunningProgram.freePort();
        target = new RunningProgram(settings("target", targetPort), "/", targetPort);
        int sourcePort = RunningProgram.freePort();
        Properties settings = settings("source", sourcePort);
        settings.setProperty("repo.repl-remote.url", "http://127.0.0.1:" + targetPort + "/repl-local");
        settings.setProperty("replication.push.to-second.url", "http://127.0.0.1:" + targetPort + "/repl-local2");
        settings.setProperty("replication.push.to-second.cronExp", "0/1 * * * * ?");
        settings.setProperty("replication.push.to-second.enableEventReplication", "true");
        settings.setProperty("replication.pull.repl-remote.cronExp", "0/1 * * * * ?");
        // the node event log on, and incremental pushes from it (its newest events not held back)
        settings.setProperty("node.events.enabled", "true");
        settings.setProperty("replication.full.useEventLog", "true");
        settings.setProperty("replication.eventLog.commitDurationMillis", "0");
        // started last: the background threads of neither program are bound otherwise default to it
        source = new RunningProgram(settings, "/", sourcePort);
    }

    @AfterAll
    void stopBoth() throws Exception {
        if (source != null) {
            source.close();
        }
        if (target != null) {
            target.close();
        }
    }

    private static Properties settings(String id, int port) throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", new File(homes, id).getPath());
        settings.setProperty("serverId", id);
        settings.setProperty("urlBase", "http://127.0.0.1:" + port);
        if (id.equals("target")) {
            settings.stringPropertyNames().stream().filter(name -> name.startsWith("replication."))
                    .forEach(settings::remove);
        }
        return settings;
    }

    /**
     * Runs the call as the program's core work does: with its context and home bound to the thread.
     */
    private static <T> T on(RunningProgram program, Callable<T> call) throws Exception {
        ArtifactoryContextThreadBinder.bind(program.boot().getContext());
        ArtifactoryHome.bindThread(program.boot().getContext().getArtifactoryHome());
        try {
            return call.call();
        } finally {
            ArtifactoryContextThreadBinder.unbind();
            ArtifactoryHome.unbind();
        }
    }

    private static <T> T bean(RunningProgram program, Class<T> type) {
        return program.boot().getContext().getBean(type);
    }

    private static ReplicationAddonImpl addon(RunningProgram program) {
        return bean(program, ReplicationAddonImpl.class);
    }

    private static ReplicationAddon licensed(RunningProgram program) {
        return bean(program, AddonsManager.class).addonByType(ReplicationAddon.class);
    }

    private LocalReplicationDescriptor push() throws Exception {
        return on(source, () -> InternalContextHelper.get().getCentralConfig().getDescriptor().getLocalReplications()
                .get(0));
    }

    private static void deploy(RunningProgram program, String path, String content) throws Exception {
        assertEquals(201, program.call("PUT", path, content, "admin", "Content-Type: text/plain").status);
    }

    private static Answer waitFor(RunningProgram program, String path) throws Exception {
        Answer answer = program.get(path);
        for (int i = 0; i < 100 && answer.status != 200; i++) {
            Thread.sleep(100);
            answer = program.get(path);
        }
        return answer;
    }

    @Test
    void retriesAPullChannelThatTheRemoteRefusesAsUnsupported() throws Exception {
        licenceLoaded();
        HttpRepoDescriptor remote = (HttpRepoDescriptor) bean(source, InternalRepositoryService.class)
                .remoteRepoDescriptorByKey("repl-remote");
        String url = remote.getUrl();
        ReplicationOwnerModel owner = new ReplicationOwnerModel("repl-remote", "source", null,
                ChannelType.inboundStream.name(), "");
        try (UpstreamServer old = new UpstreamServer(exchange -> exchange.getRequestURI().getPath(), path -> 415)) {
            remote.setUrl(old.url() + "/repl-local");
            on(source, () -> addon(source).establishReplicationChannel(owner, "source", null, null));
            String establish = "/api/replications/channels/establishChannel";
            for (int i = 0; i < 50 && old.hits.getOrDefault(establish, new AtomicInteger()).get() < 2; i++) {
                Thread.sleep(100);
            }
            // the reader thread lives on and asks again
            assertTrue(old.hits.get(establish).get() >= 2, old.hits.toString());
        } finally {
            on(source, () -> {
                addon(source).removeReplicationChannel(owner);
                return null;
            });
            remote.setUrl(url);
        }
    }

    @Test
    void endsTheEventStreamWhenItsThreadIsInterrupted() throws Exception {
        on(target, () -> {
            bean(target, InternalReplicationService.class).onLicenseLoaded();
            return null;
        });
        OutboundReplicationChannel channel = (OutboundReplicationChannel) on(target, () -> addon(target)
                .establishReplicationChannel(new ReplicationOwnerModel("repl-local", "source", "c3",
                        ChannelType.outboundStream.name(), ""), "source", null, null));
        Thread writer = new Thread(() -> channel.write(new ByteArrayOutputStream()));
        writer.start();
        writer.interrupt();
        writer.join(2000);
        try {
            assertFalse(writer.isAlive());
        } finally {
            channel.destroy();
            writer.join(10000);
        }
    }

    @Test
    void keepsTheDefaultProxyOfANewPushReplication() throws Exception {
        WicketTester tester = WicketRequest.tester(source.boot().getContext());
        on(source, () -> {
            MutableCentralConfigDescriptor config = InternalContextHelper.get().getCentralConfig()
                    .getMutableDescriptor();
            ProxyDescriptor proxy = new ProxyDescriptor();
            proxy.setKey("default");
            config.setDefaultProxy(proxy);
            LocalReplicationDescriptor created = new LocalReplicationDescriptor();
            created.setRepoKey("repl-local2");
            try {
                tester.startComponentInPage(new LocalRepoReplicationPanel("modal", bean(source,
                        InternalRepositoryService.class).localRepoDescriptorByKey("repl-local2"), created, config,
                        CreateUpdateAction.CREATE));
                FormTester form = tester.newFormTester("modal:replicationForm");
                form.setValue("configurationBorder:url", target.url("repl-local2"));
                form.submit();
                tester.assertNoErrorMessage();
                assertEquals(proxy, created.getProxy());
            } finally {
                config.setDefaultProxy(null);
                tester.destroy();
            }
            return null;
        });
    }

    @Test
    void pushesTheLocalRepositoryToTheTarget() throws Exception {
        deploy(source, "repl-local/push/one.txt;color=red", "one");
        deploy(source, "repl-local/push/deep/two.txt", "two");
        assertTrue(licensed(source).isDefault());
        assertTrue(licensed(source).performLocalReplication(new PushReplicationSettings(push())).isError());
        assertEquals(404, target.get("repl-local2/push/one.txt").status);
        assertEquals(ReplicationStatusType.NEVER_RUN, on(source, () -> addon(source)
                .getReplicationStatus(RepoPathFactory.create("repl-local", ""))).getType());

        BasicStatusHolder status = on(source, () -> addon(source).performLocalReplication(
                new PushReplicationSettings(push())));

        assertFalse(status.isError(), status.getStatusMsg());
        assertEquals("one", target.get("repl-local2/push/one.txt").text);
        assertEquals("two", target.get("repl-local2/push/deep/two.txt").text);
        assertTrue(target.get("api/storage/repl-local2/push/one.txt?propertiesXml").text.contains("red"));
        // the last status, as the properties of the replicated root tell it
        assertEquals(ReplicationStatusType.OK, on(source, () -> addon(source)
                .getReplicationStatus(RepoPathFactory.create("repl-local", ""))).getType());
        // the job list: the finished push with its statistics
        List<ReplicationJobInfo> jobs = on(source, () -> addon(source).getReplicationJobs(null, null,
                JobStatus.FINISHED, ReplicationType.PUSH, null, "repl-local", null));
        assertEquals(1, jobs.size());
        assertEquals("FULL", jobs.get(0).getReplicationDetails().getReplicationMetaData().getReplicationStrategy());
        assertTrue(jobs.get(0).getReplicationDetails().getReplicationStatistics().getReplicatedArtifacts() >= 2);
    }

    /**
     * A push of the source's repl-local2 at the path to the target's repl-local2, with properties.
     */
    private PushReplicationSettings pushOf(String path, boolean syncDeletes) {
        return new PushReplicationSettings(RepoPathFactory.create("repl-local2", path), target.url("repl-local2"),
                null, 15000, "admin", "password", syncDeletes, true, false, false, "repl-local2-" + path);
    }

    @Test
    void pushesTheChangesSinceTheLastPushFromTheEventLog() throws Exception {
        deploy(source, "repl-local2/incr/one.txt", "one");
        deploy(source, "repl-local2/incr/two.txt;color=red", "two");
        deploy(source, "repl-local2/incr/three.txt", "three");
        assertFalse(on(source, () -> addon(source).performLocalReplication(pushOf("incr", true))).isError());
        assertEquals("three", target.get("repl-local2/incr/three.txt").text);
        // a new file, a changed property and a deleted file, which the event log holds
        deploy(source, "repl-local2/incr/four.txt", "four");
        on(source, () -> bean(source, PropertiesService.class).addProperty(
                RepoPathFactory.create("repl-local2", "incr/two.txt"), null, new Property("color"), "blue"));
        assertEquals(204, source.call("DELETE", "repl-local2/incr/three.txt", null, "admin").status);
        Thread.sleep(5);

        BasicStatusHolder status = on(source, () -> addon(source).performLocalReplication(pushOf("incr", true)));

        assertFalse(status.isError(), status.getStatusMsg());
        assertEquals(1, on(source, () -> addon(source).getReplicationJobs(null, null, JobStatus.FINISHED,
                ReplicationType.PUSH, null, "repl-local2", null)).stream().filter(job -> "INCREMENTAL".equals(
                job.getReplicationDetails().getReplicationMetaData().getReplicationStrategy())).count());
        assertEquals("four", target.get("repl-local2/incr/four.txt").text);
        assertTrue(target.get("api/storage/repl-local2/incr/two.txt?propertiesXml").text.contains("blue"));
        assertEquals(404, target.get("repl-local2/incr/three.txt").status);
    }

    @Test
    void leavesNoConnectionToTheTargetOpenAfterAPush() throws Exception {
        deploy(source, "repl-local2/conn/one.txt", "one");
        int before = openConnections(target);
        for (int i = 0; i < 3; i++) {
            assertFalse(on(source, () -> addon(source).performLocalReplication(pushOf("conn", false))).isError());
        }
        int after = openConnections(target);
        for (int i = 0; i < 50 && after > before; i++) {
            Thread.sleep(100);
            after = openConnections(target);
        }
        assertTrue(after <= before, before + " open before the pushes, " + after + " after them");
    }

    /**
     * The connections the program's server holds open, read from the kernel's socket tables.
     */
    private static int openConnections(RunningProgram program) throws Exception {
        String port = String.format(":%04X", java.net.URI.create(program.url("")).getPort());
        int open = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
                String[] fields = line.trim().split("\\s+");
                // the local address, the remote one and the state (01: established)
                if (fields[1].endsWith(port) && "01".equals(fields[3])) {
                    open++;
                }
            }
        }
        return open;
    }

    @Test
    void deletesWhatOnlyTheTargetHoldsWhenSyncingDeletes() throws Exception {
        deploy(source, "repl-local2/sync/kept.txt", "kept");
        deploy(target, "repl-local2/sync/extra.txt", "extra");
        assertFalse(on(source, () -> addon(source).performLocalReplication(pushOf("sync", false))).isError());
        assertEquals("extra", target.get("repl-local2/sync/extra.txt").text);

        BasicStatusHolder status = on(source, () -> addon(source).performLocalReplication(pushOf("sync", true)));

        assertFalse(status.isError(), status.getStatusMsg());
        assertEquals(404, target.get("repl-local2/sync/extra.txt").status);
        assertEquals("kept", target.get("repl-local2/sync/kept.txt").text);
    }

    @Test
    void pullsTheSourceIntoTheRemoteCache() throws Exception {
        deploy(target, "repl-local/pull/three.txt;stage=beta", "three");
        deploy(target, "repl-local/pull/four.txt", "four");
        assertTrue(licensed(source).performRemoteReplication(pull()).isError());

        BasicStatusHolder status = on(source, () -> addon(source).performRemoteReplication(pull()));

        assertFalse(status.isError(), status.getStatusMsg());
        InternalRepositoryService repositories = bean(source, InternalRepositoryService.class);
        RepoPath three = RepoPathFactory.create("repl-remote-cache", "pull/three.txt");
        assertTrue(on(source, () -> repositories.exists(three)));
        assertTrue(on(source, () -> repositories.exists(RepoPathFactory.create("repl-remote-cache", "pull/four.txt"))));
        assertEquals("beta", on(source, () -> repositories.getProperties(three).getFirst("stage")));
    }

    @Test
    void pullsByStreamingWhenTheFileListCannotBeSavedToDisk() throws Exception {
        deploy(target, "repl-local/nodisk/five.txt", "five");
        // a plain file where the work folder belongs: the file list cannot be written there
        File work = on(source, () -> source.boot().getContext().getArtifactoryHome().getTempWorkDir());
        org.apache.commons.io.FileUtils.deleteDirectory(work);
        assertTrue(work.createNewFile());
        System.setProperty("replication.saveFullTree", "true");
        try {
            BasicStatusHolder status = on(source, () -> addon(source).performRemoteReplication(pull()));
            assertFalse(status.isError(), status.getStatusMsg());
        } finally {
            System.clearProperty("replication.saveFullTree");
            assertTrue(work.delete() && work.mkdirs());
        }
        assertTrue(on(source, () -> bean(source, InternalRepositoryService.class)
                .exists(RepoPathFactory.create("repl-remote-cache", "nodisk/five.txt"))));
    }

    private RemoteReplicationSettings pull() {
        return new RemoteReplicationSettingsBuilder(RepoPathFactory.create("repl-remote", ""))
                .url(target.url("repl-local")).includeProperties(true).build();
    }

    @Test
    void schedulesFromTheConfigurationAndRunsNow() throws Exception {
        TaskService tasks = bean(source, TaskService.class);
        // without a licence no licence-loaded event comes: it is told just behind that check
        on(source, () -> {
            bean(source, InternalReplicationService.class).onLicenseLoaded();
            return null;
        });
        assertEquals(1, tasks.getActiveTasks(task -> PushReplicationJob.class.equals(task.getType())
                && "repl-local".equals(task.getAttribute("repoKey"))).size());
        assertEquals(1, tasks.getActiveTasks(task -> RemoteReplicationJob.class.equals(task.getType())).size());
        // the scheduled job runs (every second) through the licence check, which refuses it
        deploy(source, "repl-local/scheduled/five.txt", "five");
        Thread.sleep(2500);
        assertEquals(404, target.get("repl-local2/scheduled/five.txt").status);

        BasicStatusHolder runNow = new BasicStatusHolder();
        on(source, () -> {
            addon(source).scheduleImmediateLocalReplicationTask(push(), runNow);
            return null;
        });
        // the manual run was started (its job, too, runs through the licence check)
        assertFalse(runNow.isError(), runNow.getStatusMsg());
        unschedule();
    }

    /**
     * Cancels the replications' scheduled tasks (their runs only reach the licence check).
     */
    private void unschedule() {
        bean(source, TaskService.class).cancelTasks(task -> PushReplicationJob.class.equals(task.getType())
                || RemoteReplicationJob.class.equals(task.getType()), false);
    }

    @Test
    void blocksAndUnblocksAllReplications() throws Exception {
        assertEquals(400, source.call("GET", "api/replications/global", null, "admin").status);
        assertEquals(403, source.call("POST", "api/replications/block", null, "deployer").status);
        on(source, () -> addon(source).blockPushPull(null, "false"));
        try {
            assertTrue(on(source, () -> InternalContextHelper.get().getCentralConfig().getDescriptor()
                    .getReplicationsConfig().isBlockPushReplications()));
            BasicStatusHolder runNow = new BasicStatusHolder();
            on(source, () -> {
                addon(source).scheduleImmediateLocalReplicationTask(push(), runNow);
                return null;
            });
            assertEquals("Push replication is blocked, skipping replication", runNow.getStatusMsg());
        } finally {
            assertEquals("Successfully unblocked all replications.",
                    on(source, () -> addon(source).unblockPushPull(null, null)).getEntity());
        }
        assertFalse(on(source, () -> InternalContextHelper.get().getCentralConfig().getDescriptor()
                .getReplicationsConfig().isBlockPushReplications()));
    }

    @Test
    void testsTheTargetAndRefusesAWrongPassword() throws Exception {
        RealRepoDescriptor local = (RealRepoDescriptor) bean(source, InternalRepositoryService.class)
                .repoDescriptorByKey("repl-local");
        on(source, () -> {
            addon(source).validateTargetIsDifferentInstance(push(), local);
            return null;
        });
        LocalReplicationDescriptor wrong = (LocalReplicationDescriptor)
                org.apache.commons.lang.SerializationUtils.clone(push());
        wrong.setPassword("wrong");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> on(source, () -> {
                    addon(source).validateTargetIsDifferentInstance(wrong, local);
                    return null;
                }));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());
    }

    @Test
    void pushesAnEventToTheTarget() throws Exception {
        on(source, () -> {
            bean(source, InternalReplicationService.class).onLicenseLoaded();
            return null;
        });
        // a deploy reaches the default add-on through the licence check: no event
        deploy(source, "repl-local/event/six.txt", "six");
        Thread.sleep(1000);
        assertEquals(404, target.get("repl-local2/event/six.txt").status);

        on(source, () -> WorkQueueAsyncBeanPostProcessor.inTransaction(() -> {
            addon(source).offerLocalReplicationDeploymentEvent(RepoPathFactory.create("repl-local", "event/six.txt"),
                    true);
            return null;
        }));

        assertEquals("six", waitFor(target, "repl-local2/event/six.txt").text);
        unschedule();
    }

    /**
     * Tells the source's replication service that a licence was loaded (none is): its event queues start.
     */
    private void licenceLoaded() throws Exception {
        on(source, () -> {
            bean(source, InternalReplicationService.class).onLicenseLoaded();
            return null;
        });
    }

    @Test
    void pushesAPropertyChangeEventToTheTarget() throws Exception {
        licenceLoaded();
        deploy(source, "repl-local/event/eight.txt", "eight");
        deploy(target, "repl-local2/event/eight.txt", "eight");
        RepoPath eight = RepoPathFactory.create("repl-local", "event/eight.txt");
        on(source, () -> bean(source, PropertiesService.class).addProperty(eight, null, new Property("stage"),
                "gamma"));
        String properties = "api/storage/repl-local2/event/eight.txt?propertiesXml";
        // the default add-on, which the licence check answers, pushes no event
        licensed(source).offerLocalReplicationPropertiesChangeEvent(eight, true);
        Thread.sleep(1000);
        assertFalse(target.get(properties).text.contains("gamma"));

        on(source, () -> WorkQueueAsyncBeanPostProcessor.inTransaction(() -> {
            addon(source).offerLocalReplicationPropertiesChangeEvent(eight, true);
            return null;
        }));

        for (int i = 0; i < 100 && !target.get(properties).text.contains("gamma"); i++) {
            Thread.sleep(100);
        }
        assertTrue(target.get(properties).text.contains("gamma"));
        unschedule();
    }

    @Test
    void streamsTheEventsToAPullingServer() throws Exception {
        Answer refused = target.call("POST", "api/replications/channels/establishChannel",
                "{\"repoKey\":\"repl-local\",\"owner\":\"source\",\"channelUuid\":\"c1\","
                        + "\"channelType\":\"outboundStream\",\"pathPrefix\":\"\"}", "admin");
        assertEquals(400, refused.status);
        assertTrue(refused.text.contains("licence"), refused.text);
        // the replication service of the serving side starts its queues once told of a licence
        on(target, () -> {
            bean(target, InternalReplicationService.class).onLicenseLoaded();
            return null;
        });

        OutboundReplicationChannel channel = (OutboundReplicationChannel) on(target, () -> addon(target)
                .establishReplicationChannel(new ReplicationOwnerModel("repl-local", "source", "c2",
                        ChannelType.outboundStream.name(), ""), "source", null, null));
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        Thread writer = new Thread(() -> channel.write(out));
        writer.start();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            deploy(target, "repl-local/stream/seven.txt", "seven");
            on(target, () -> WorkQueueAsyncBeanPostProcessor.inTransaction(() -> {
                addon(target).offerLocalReplicationDeploymentEvent(
                        RepoPathFactory.create("repl-local", "stream/seven.txt"), true);
                return null;
            }));
            // the channel writes keep-alive lines (no events) between the events
            String event = lines.readLine();
            while (event != null && event.contains("\"events\":[]")) {
                event = lines.readLine();
            }
            assertNotNull(event);
            assertTrue(event.contains("\"repoKey\":\"repl-local\"") && event.contains("stream/seven.txt")
                    && event.contains("DEPLOY"), event);
        } finally {
            channel.destroy();
            writer.join(10000);
        }
    }

    @Test
    void showsTheReplicationsInTheRepositoryEditor() throws Exception {
        // the core's editor asks addonByType(ReplicationWebAddon): without a licence it gets no replication tab
        assertNull(bean(source, AddonsManager.class).addonByType(ReplicationWebAddon.class)
                .getLocalRepoReplicationPanel("Replication", null, null, null, CreateUpdateAction.UPDATE));
        on(source, () -> {
            WicketRequest.run(source.boot().getContext(), () -> {
                MutableCentralConfigDescriptor config = InternalContextHelper.get().getCentralConfig()
                        .getMutableDescriptor();
                LocalRepoDescriptor local = bean(source, InternalRepositoryService.class)
                        .localRepoDescriptorByKey("repl-local");
                WebMarkupContainer panel = bean(source, ReplicationWebAddonImpl.class).getLocalRepoReplicationPanel("Replication",
                        local, new LocalReplicationDescriptor(), config, CreateUpdateAction.UPDATE).getPanel("tab");
                assertEquals(1, ((DataView<?>) panel.get("multiReplicationForm:configurationBorder:rows"))
                        .getDataProvider().size());
                assertEquals("0/1 * * * * ?",
                        panel.get("multiReplicationForm:configurationBorder:cronExp").getDefaultModelObject());
                assertEquals(Boolean.TRUE, panel.get("multiReplicationForm:configurationBorder:enableEventReplication")
                        .getDefaultModelObject());
                // the modal of the configured target, its fields bound to the push replication
                LocalRepoReplicationPanel target = new LocalRepoReplicationPanel("modal", local,
                        config.getLocalReplications().get(0), config, CreateUpdateAction.UPDATE);
                assertEquals(config.getLocalReplications().get(0).getUrl(),
                        ((FormComponent<?>) target.get("replicationForm:configurationBorder:url")).getModelObject());
                // the remote's tab: its pull replication, with "Run Now" offered for the existing one
                WebMarkupContainer pull = bean(source, ReplicationWebAddonImpl.class).getHttpRepoReplicationPanel(
                        "Replication", (HttpRepoDescriptor) bean(source, InternalRepositoryService.class)
                                .remoteRepoDescriptorByKey("repl-remote"), config.getRemoteReplication("repl-remote"),
                        CreateUpdateAction.UPDATE).getPanel("tab");
                assertEquals("0/1 * * * * ?", pull.get("replicationForm:configurationBorder:cronExp")
                        .getDefaultModelObject());
                assertTrue(pull.get("replicationForm:configurationBorder:immediateRunButtonHook").isVisible());
            });
            return null;
        });
    }

    @Test
    void keepsAndClearsTheErrorLog() throws Exception {
        ReplicationErrorsService errors = bean(source, ReplicationErrorsService.class);
        RepoPath path = RepoPathFactory.create("repl-local", "errors/eight.txt");
        PushOperationContext failed = new PushOperationContext(
                new ReplicationTaskInfo(ReplicationEventType.DEPLOY, path, 1000L, false), path, null,
                PushReplicationStrategy.INCREMENTAL);
        on(source, () -> {
            errors.handleError(500, failed, "key1", PushReplicationStrategy.INCREMENTAL);
            errors.handleError(500, failed, "key1", PushReplicationStrategy.INCREMENTAL);
            // a full-tree run keeps no errors
            errors.handleError(500, failed, "key2", PushReplicationStrategy.FULL);
            return null;
        });
        assertEquals(1, errors.getErrors().size());
        assertEquals(2, errors.getErrorsByReplicationKey("key1").get(0).getErrorCount());
        assertTrue(errors.getErrorsByReplicationKey("key2").isEmpty());
        assertEquals(1, errors.deleteAllByKey("key1"));
        assertTrue(errors.getErrors().isEmpty());
    }

    @Test
    void rendersTheReplicationPanelsOfTheConfiguredReplications() throws Exception {
        ReplicationWebAddonImpl web = bean(source, ReplicationWebAddonImpl.class);
        WicketTester tester = WicketRequest.tester(source.boot().getContext());
        on(source, () -> {
            try {
                MutableCentralConfigDescriptor config = InternalContextHelper.get().getCentralConfig()
                        .getMutableDescriptor();
                LocalReplicationDescriptor push = config.getLocalReplications().get(0);
                LocalRepoDescriptor local = bean(source, InternalRepositoryService.class)
                        .localRepoDescriptorByKey("repl-local");
                // the local's tab lists its push target; the target's own dialog shows its settings
                tester.startComponentInPage(web.getLocalRepoReplicationPanel("Replication", local,
                        new LocalReplicationDescriptor(), config, CreateUpdateAction.UPDATE).getPanel("tab"));
                tester.assertContains(">" + push.getUrl() + "<");
                tester.assertContains("value=\"0/1 \\* \\* \\* \\* \\?\"");
                tester.startComponentInPage(new LocalRepoReplicationPanel("modal", local, push, config,
                        CreateUpdateAction.UPDATE));
                tester.assertContains("value=\"" + push.getUrl() + "\"");
                // the remote's tab: its pull replication
                tester.startComponentInPage(web.getHttpRepoReplicationPanel("Replication", (HttpRepoDescriptor)
                        bean(source, InternalRepositoryService.class).remoteRepoDescriptorByKey("repl-remote"),
                        config.getRemoteReplication("repl-remote"), CreateUpdateAction.UPDATE).getPanel("tab"));
                tester.assertContains("value=\"0/1 \\* \\* \\* \\* \\?\"");
                // an admin sees the last status of the enabled replication (the default add-on's, unlicensed)
                AuthenticationHolder.setUsername("admin");
                tester.startComponentInPage(web.getLastReplicationStatusLabel("status",
                        RepoPathFactory.create("repl-local", ""), false));
                tester.assertLabel("status:lastReplication:value", "Never Ran");
            } finally {
                AuthenticationHolder.clear();
                tester.destroy();
            }
            return null;
        });
    }

    /**
     * The repository editor's page: the repository's tabs and the modal window of its dialogs.
     */
    public static class EditorPage extends WebPage implements IMarkupResourceStreamProvider {
        public EditorPage(ITab tab) {
            add(new TabbedPanel<>("tabs", java.util.Collections.singletonList(tab)));
            add(new ModalHandler("modal"));
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<html><body><div wicket:id=\"tabs\"></div><div wicket:id=\"modal\"></div>"
                    + "</body></html>");
        }
    }

    @Test
    void addsAndOpensAReplicationThroughTheTabsDialog() throws Exception {
        ReplicationWebAddonImpl web = bean(source, ReplicationWebAddonImpl.class);
        WicketTester tester = WicketRequest.tester(source.boot().getContext());
        String url = target.url("npm-local");
        on(source, () -> {
            MutableCentralConfigDescriptor config = InternalContextHelper.get().getCentralConfig()
                    .getMutableDescriptor();
            LocalRepoDescriptor local = bean(source, InternalRepositoryService.class)
                    .localRepoDescriptorByKey("repl-local2");
            try {
                // "Add" on the tab of a repository with no replication yet opens its dialog
                tester.startPage(new EditorPage(web.getLocalRepoReplicationPanel("Replication", local,
                        new LocalReplicationDescriptor(), config, CreateUpdateAction.UPDATE)));
                tester.clickLink("tabs:panel:multiReplicationForm:configurationBorder:add", true);
                tester.assertNoErrorMessage();
                tester.assertComponent("modal:content:panel", LocalRepoReplicationPanel.class);
                FormTester form = tester.newFormTester("modal:content:panel:replicationForm");
                form.setValue("configurationBorder:url", url);
                form.setValue("configurationBorder:username", "admin");
                tester.clickLink("modal:content:panel:replicationForm:save", true);
                tester.assertNoErrorMessage();
                assertEquals(url, config.getLocalReplicationsPerRepoMap("repl-local2").values().iterator().next()
                        .getUrl());
                // on the tab rendered again, the row's link opens the same replication
                tester.startPage(new EditorPage(web.getLocalRepoReplicationPanel("Replication", local,
                        new LocalReplicationDescriptor(), config, CreateUpdateAction.UPDATE)));
                tester.clickLink("tabs:panel:multiReplicationForm:configurationBorder:rows:1:link", true);
                tester.assertContains("value=\"" + url + "\"");
            } finally {
                config.getLocalReplications().removeIf(replication -> "repl-local2".equals(replication.getRepoKey()));
                tester.destroy();
            }
            return null;
        });
    }

    @Test
    void keepsTheLastResultWhenCleaningLeftOverReplicationProperties() throws Exception {
        deploy(source, "repl-local2/clean/one.txt", "one");
        assertFalse(on(source, () -> addon(source).performLocalReplication(pushOf("clean", false))).isError());
        LocalReplicationDescriptor replication = new LocalReplicationDescriptor();
        replication.setRepoKey("repl-local2");
        RepoPath root = RepoPathFactory.create("repl-local2", "");

        on(source, () -> {
            addon(source).cleanupLocalReplicationProperties(replication);
            return null;
        });

        // the result of the last push, kept on the repository's root
        assertEquals(ReplicationStatusType.OK.getId(), on(source, () -> bean(source, InternalRepositoryService.class)
                .getProperties(root).getFirst("artifactory.replication.repl-local2.result")));
    }

    @Test
    void pushesTheSubFoldersOfAFolderWithoutFilesByTheTreeWalk() throws Exception {
        deploy(source, "repl-local2/tree/deep/four.txt", "four");
        // the tree walk that tells names apart by case, to a target that holds nothing at the path
        System.setProperty("replication.supportPushCaseDifference", "true");
        try {
            BasicStatusHolder status = on(source, () -> addon(source).performLocalReplication(pushOf("tree", false)));
            assertFalse(status.isError(), status.getStatusMsg());
        } finally {
            System.clearProperty("replication.supportPushCaseDifference");
        }
        assertEquals("four", target.get("repl-local2/tree/deep/four.txt").text);
    }
}
