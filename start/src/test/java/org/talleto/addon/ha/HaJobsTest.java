package org.talleto.addon.ha;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import com.google.common.collect.Multimap;
import com.hazelcast.core.HazelcastInstance;
import com.thoughtworks.xstream.XStream;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.cluster.HazelcastServiceImpl;
import org.talleto.addon.ha.propagate.HaPropagationService;
import org.talleto.addon.ha.propagate.NodeTokenSpec;
import org.talleto.addon.ha.propagate.PropagateResponse;
import org.talleto.addon.ha.propagate.PropagationConfig;
import org.talleto.addon.ha.provider.HaLockingMap;
import org.talleto.addon.ha.rest.HaAdminResource;
import org.talleto.addon.ha.rest.mc.HaNodePropagationExceptionMapper;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.config.FileEventType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.exception.HaNodePropagationException;
import org.talleto.rest.resource.ha.RestHaResource.TaskPropagationRequestEntity;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.security.access.AccessService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.fs.lock.provider.LockWrapper;
import org.quartz.JobExecutionContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The HA jobs on two nodes as the start builds them, each with its own home and port, forming a Hazelcast cluster
 * over TCP/IP on 127.0.0.1. No HA licence is installed, so the HA add-on is not handed out: the jobs are tried on the
 * cluster beans taken from each node's context by their own class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HaJobsTest {

    @TempDir
    static File homes;

    private RunningProgram nodeA;
    private RunningProgram nodeB;

    @BeforeAll
    void startCluster() throws Exception {
        int httpA = RunningProgram.freePort();
        int httpB = RunningProgram.freePort();
        int clusterA = RunningProgram.freePort();
        int clusterB = RunningProgram.freePort();
        // the nodes of a cluster hold the same access key, which signs and checks their node tokens
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String privateKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        for (String id : List.of("nodeA", "nodeB")) {
            Path keys = Files.createDirectories(homes.toPath().resolve(id + "/access/etc/keys"));
            Files.writeString(keys.resolve("private.key"), privateKey);
        }
        nodeA = new RunningProgram(settings("nodeA", true, httpA, clusterA, "nodeB", httpB, clusterB), "/api/", httpA);
        nodeB = new RunningProgram(settings("nodeB", false, httpB, clusterB, "nodeA", httpA, clusterA), "/api/", httpB);
        long deadline = System.currentTimeMillis() + 30_000;
        while (hazelcast(nodeA).getCluster().getMembers().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    void stopCluster() throws Exception {
        if (nodeB != null) {
            nodeB.close();
        }
        if (nodeA != null) {
            nodeA.close();
        }
    }

    private Properties settings(String id, boolean primary, int httpPort, int clusterPort, String otherId,
            int otherHttpPort, int otherClusterPort) throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", new File(homes, id).getPath());
        settings.setProperty("serverId", id);
        settings.setProperty("clusterId", "cluster1");
        settings.setProperty("ha.configured", "true");
        settings.setProperty("ha.primary", String.valueOf(primary));
        settings.setProperty("ha.contextUrl", "http://127.0.0.1:" + httpPort);
        settings.setProperty("ha.membershipPort", String.valueOf(clusterPort));
        settings.setProperty("ha.hazelcastInterface", "127.0.0.1");
        settings.setProperty("ha.nodes", otherId);
        settings.setProperty("ha.node." + otherId + ".contextUrl", "http://127.0.0.1:" + otherHttpPort);
        settings.setProperty("ha.node." + otherId + ".membershipPort", String.valueOf(otherClusterPort));
        settings.setProperty("ha.node." + otherId + ".primary", String.valueOf(!primary));
        // the nodes share their database, whose configs table keeps the shared configuration files
        settings.setProperty("db.configsDir", new File(homes, "shared-configs").getPath());
        settings.setProperty("repo.ha-local.type", "local");
        settings.setProperty("repo.ha-local.packageType", "generic");
        return settings;
    }

    /**
     * Runs the call as the node's core work does: with the node's context and home bound to the thread.
     */
    private static <T> T on(RunningProgram node, Callable<T> call) throws Exception {
        ArtifactoryApplicationContext context = node.boot().getContext();
        ArtifactoryContextThreadBinder.bind(context);
        ArtifactoryHome.bindThread(context.getArtifactoryHome());
        try {
            return call.call();
        } finally {
            ArtifactoryContextThreadBinder.unbind();
            ArtifactoryHome.unbind();
        }
    }

    private static <T> T bean(RunningProgram node, Class<T> type) {
        return node.boot().getContext().getBean(type);
    }

    private static HazelcastInstance hazelcast(RunningProgram node) {
        return ((HazelcastServiceImpl) bean(node, HazelcastService.class)).getHazelcastInstance();
    }

    @Test
    void twoNodesFormACluster() throws Exception {
        assertEquals(2, hazelcast(nodeA).getCluster().getMembers().size());
        assertEquals(2, hazelcast(nodeB).getCluster().getMembers().size());
        assertEquals(ArtifactoryServerRole.PRIMARY,
                on(nodeA, () -> bean(nodeA, ArtifactoryServersCommonService.class).getCurrentMember().getServerRole()));
        assertEquals(ArtifactoryServerRole.MEMBER,
                on(nodeB, () -> bean(nodeB, ArtifactoryServersCommonService.class).getCurrentMember().getServerRole()));
    }

    @Test
    void aRestRequestIsForwardedToTheNamedNode() throws Exception {
        assertEquals(201, nodeB.call("PUT", "ha-local/notes/b.txt", "kept by node B", "admin",
                "Content-Type: text/plain").status);
        assertEquals(404, nodeA.get("ha-local/notes/b.txt").status);

        HaNodePropagationExceptionMapper mapper = bean(nodeA, HaNodePropagationExceptionMapper.class);
        Response forwarded = on(nodeA, () -> mapper.toResponse(
                new HaNodePropagationException(request("ha-local/notes/b.txt"), "nodeB")));
        assertEquals(200, forwarded.getStatus());
        assertEquals("kept by node B", new String(((InputStream) forwarded.getEntity()).readAllBytes(),
                StandardCharsets.UTF_8));

        Response unknown = on(nodeA, () -> mapper.toResponse(
                new HaNodePropagationException(request("ha-local/notes/b.txt"), "nodeC")));
        assertEquals(404, unknown.getStatus());
        assertEquals("Could not find node id nodeC", unknown.getEntity());
    }

    /**
     * A GET of node A's REST API, as Jersey hands it to an exception mapper.
     */
    private ContainerRequest request(String path) {
        String base = nodeA.url("");
        ContainerRequest request = new ContainerRequest(URI.create(base), URI.create(base + path), "GET", null,
                new MapPropertiesDelegate(), null);
        request.setEntityStream(new ByteArrayInputStream(new byte[0]));
        return request;
    }

    @Test
    void clusterLocksHoldAcrossNodes() throws Exception {
        HaLockingMap onA = new HaLockingMap(bean(nodeA, HazelcastService.class), "haJobsLocks");
        HaLockingMap onB = new HaLockingMap(bean(nodeB, HazelcastService.class), "haJobsLocks");
        assertTrue(on(nodeA, () -> onA.tryAddAndLock("npm-local/a.tgz", 1, TimeUnit.SECONDS)));
        assertTrue(onB.isLocked("npm-local/a.tgz"));
        assertFalse(on(nodeB, () -> onB.tryAddAndLock("npm-local/a.tgz", 200, TimeUnit.MILLISECONDS)));
        onA.removeAndUnlock("npm-local/a.tgz");
        assertTrue(on(nodeB, () -> onB.tryAddAndLock("npm-local/a.tgz", 1, TimeUnit.SECONDS)));
        onB.removeAndUnlock("npm-local/a.tgz");

        LockWrapper fileLockOnA = new DistributedConflictGuardProvider(bean(nodeA, HazelcastService.class))
                .getFileLockingMap().getLock(RepoPathFactory.create("ha-local", "notes/c.txt")).getLock();
        LockWrapper fileLockOnB = new DistributedConflictGuardProvider(bean(nodeB, HazelcastService.class))
                .getFileLockingMap().getLock(RepoPathFactory.create("ha-local", "notes/c.txt")).getLock();
        assertTrue(on(nodeA, () -> fileLockOnA.tryLock(1, TimeUnit.SECONDS)));
        assertTrue(fileLockOnA.isHeldByCurrentThread());
        assertTrue(fileLockOnB.isLocked());
        assertFalse(fileLockOnB.isHeldByCurrentThread());
        assertFalse(on(nodeB, () -> fileLockOnB.tryLock(200, TimeUnit.MILLISECONDS)));
        fileLockOnA.unlock();
        assertFalse(fileLockOnB.isLocked());
    }

    @Test
    @SuppressWarnings("unchecked")
    void clusterDumpListsTheMembersBehindTheLicenceCheck() throws Exception {
        HaAdminResource resource = bean(nodeA, HaAdminResource.class);
        Response dump = on(nodeA, resource::clusterDump);
        assertEquals(400, dump.getStatus());
        assertEquals("HA is not enabled on this server", dump.getEntity());

        hazelcast(nodeB).getMap("haJobsDump").put("key", "value");
        Method buildDumpMap = HaAdminResource.class.getDeclaredMethod("buildDumpMap");
        buildDumpMap.setAccessible(true);
        Multimap<String, String> sections = on(nodeA, () -> (Multimap<String, String>) buildDumpMap.invoke(resource));
        assertEquals(List.of("members", "heartbeats", "properties", "maps"), List.copyOf(sections.keySet()));
        assertEquals(2, sections.get("members").size());
        assertTrue(sections.get("properties").contains("node.id=nodeA"));
        assertTrue(sections.get("maps").contains("haJobsDump [size=1]"));
        // each member's last heartbeat is a recent time, not its member id read as a date
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        assertEquals(2, sections.get("heartbeats").size());
        for (String heartbeat : sections.get("heartbeats")) {
            long age = System.currentTimeMillis() - dateFormat.parse(heartbeat.substring(heartbeat.indexOf('=') + 1)).getTime();
            assertTrue(age < 60_000, heartbeat);
        }
    }

    @Test
    void propagationReportsEachNodesFailureAfterItsTries() throws Exception {
        ArtifactoryServer serverB = on(nodeA, () -> bean(nodeA, ArtifactoryServersCommonService.class)
                .getOtherRunningHaMembers().get(0));
        ArtifactoryServer nobody = new ArtifactoryServer("nodeZ", "http://127.0.0.1:" + RunningProgram.freePort(),
                serverB.getArtifactoryVersion(), ArtifactoryServerRole.MEMBER, serverB.getArtifactoryRunningMode(),
                serverB.getServerState(), null);
        PropagationConfig config = on(nodeA, () -> new PropagationConfig.Builder<>()
                .uri("/api/no-such-repo/a.txt")
                .servers(new ArrayList<>(List.of(serverB, nobody)))
                .event("deploy")
                .httpMethod(HttpMethod.PUT)
                .entity(new StringEntity("x", ContentType.TEXT_PLAIN))
                .maxReTries(2)
                .sleepBetweenTry(10)
                .build());
        List<PropagateResponse> responses = on(nodeA, () -> bean(nodeA, HaPropagationService.class).propagate(config));
        assertEquals(2, responses.size());
        PropagateResponse fromB = responses.stream().filter(r -> r.getArtifactoryServer() == serverB).findFirst()
                .orElseThrow();
        assertEquals(400, fromB.getStatus());
        assertEquals("Bad Request", fromB.getErrorMessage());
        PropagateResponse fromNobody = responses.stream().filter(r -> r.getArtifactoryServer() == nobody).findFirst()
                .orElseThrow();
        assertEquals(0, fromNobody.getStatus());
        assertTrue(fromNobody.getErrorMessage().contains("refused"), fromNobody.getErrorMessage());
    }

    @Test
    void nodeToNodeAuthenticationRefusesAWrongToken() throws Exception {
        ArtifactoryServer serverB = on(nodeA, () -> bean(nodeA, ArtifactoryServersCommonService.class)
                .getOtherRunningHaMembers().get(0));
        PropagationConfig config = on(nodeA, () -> new PropagationConfig.Builder<>()
                .uri("/api/ha-local/notes/a.txt")
                .servers(new ArrayList<>(List.of(serverB)))
                .event("deploy")
                .httpMethod(HttpMethod.PUT)
                .entity(new StringEntity("sent by node A", ContentType.TEXT_PLAIN))
                .build());
        List<PropagateResponse> responses = on(nodeA, () -> bean(nodeA, HaPropagationService.class).propagate(config));
        assertEquals(201, responses.get(0).getStatus());
        assertEquals("sent by node A", nodeB.get("ha-local/notes/a.txt").text);

        String token = on(nodeA, () -> bean(nodeA, AccessService.class).createToken(NodeTokenSpec.create("nodeA")
                .expiresIn(60L).scope(List.of("ha-propagate"))).getTokenValue());
        String[] parts = token.split("\\.");
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                claims.replace("nodes/nodeA", "nodes/nodeX").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        HaPropagationService onB = bean(nodeB, HaPropagationService.class);
        assertTrue(on(nodeB, () -> onB.verifyHaPropagationToken(token)));
        assertFalse(on(nodeB, () -> onB.verifyHaPropagationToken(forged)));
        assertFalse(on(nodeB, () -> onB.verifyHaPropagationToken(null)));

        Answer refused = nodeB.call("PUT", "ha-local/notes/forged.txt", "forged", null, "Content-Type: text/plain",
                "X-Artifactory-HA-Security-Token: " + forged, "X-Artifactory-HA-Originated-ServerId: nodeX",
                "X-Artifactory-HA-Originated-Username: admin");
        assertEquals(401, refused.status);
        assertEquals(404, nodeB.get("ha-local/notes/forged.txt").status);
    }

    @Test
    void aConfigurationChangeMadeOnOneNodeIsAppliedOnTheOther() throws Exception {
        File onA = new File(homes, "nodeA/etc/notes/shared.txt");
        File onB = new File(homes, "nodeB/etc/notes/shared.txt");
        Files.createDirectories(onA.getParentFile().toPath());
        Files.writeString(onA.toPath(), "first");
        // the core tells the other nodes only on a licensed cluster node: here it keeps the file and tells no one
        assertFalse(bean(nodeA, AddonsManager.class).addonByType(HaAddon.class).isHaEnabled());
        on(nodeA, () -> {
            ContextHelper.get().getConfigurationManager().forceFileChanged(onA, null, FileEventType.CREATE);
            return null;
        });
        assertFalse(onB.exists());

        // from just behind the check: node A's broadcast channel tells node B, which takes the file
        HaPropagationService channel = bean(nodeA, HaPropagationService.class);
        assertTrue(on(nodeA, () -> channel.notifyConfigChanged("notes/shared.txt",
                org.jalrenor.config.wrappers.FileEventType.CREATE)));
        assertEquals("first", Files.readString(onB.toPath()));

        Files.writeString(onA.toPath(), "second");
        on(nodeA, () -> {
            ContextHelper.get().getConfigurationManager().forceFileChanged(onA, null, FileEventType.MODIFY);
            return channel.notifyConfigChanged("notes/shared.txt", org.jalrenor.config.wrappers.FileEventType.MODIFY);
        });
        assertEquals("second", Files.readString(onB.toPath()));

        Files.delete(onA.toPath());
        on(nodeA, () -> {
            ContextHelper.get().getConfigurationManager().forceFileChanged(onA, null, FileEventType.DELETE);
            return channel.notifyConfigChanged("notes/shared.txt", org.jalrenor.config.wrappers.FileEventType.DELETE);
        });
        assertFalse(onB.exists());
    }

    @Test
    void aChangeOfAFileNotSharedFailsOnTheOtherNode() throws Exception {
        // node B has no such shared file to take: it answers 500 to each of the 5 tries, and the channel says so
        HaPropagationService channel = bean(nodeA, HaPropagationService.class);
        assertFalse(on(nodeA, () -> channel.notifyConfigChanged("notes/never-shared.txt",
                org.jalrenor.config.wrappers.FileEventType.MODIFY)));
        assertFalse(new File(homes, "nodeB/etc/notes/never-shared.txt").exists());
    }

    /**
     * A job of the test's own: records the node it runs on and the attribute it was given.
     */
    public static class RecordingCommand extends QuartzCommand {
        static final List<String> runs = new CopyOnWriteArrayList<>();

        @Override
        protected void onExecute(JobExecutionContext callbackContext) {
            runs.add(ContextHelper.get().getServerId() + ":" + callbackContext.getMergedJobDataMap().get("note"));
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aTaskAskedOfTheOtherNodeRunsThere() throws Exception {
        // the core asks the other node to run a task only on a licensed cluster node
        assertFalse(bean(nodeA, AddonsManager.class).addonByType(HaAddon.class).isHaEnabled());

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("note", "asked by node A");
        XStream xStream = new XStream();
        xStream.processAnnotations(TaskPropagationRequestEntity.class);
        String request = xStream.toXML(new TaskPropagationRequestEntity((Class) RecordingCommand.class, 0, attributes));
        List<PropagateResponse> responses = on(nodeA, () -> bean(nodeA, HaPropagationService.class).propagate(
                taskRequest(bean(nodeA, ArtifactoryServersCommonService.class).getOtherRunningHaMembers().get(0),
                        request)));
        assertEquals(1, responses.size());
        assertEquals(200, responses.get(0).getStatus());
        assertFalse(content(responses.get(0)).isBlank()); // the task's token
        long deadline = System.currentTimeMillis() + 10_000;
        while (RecordingCommand.runs.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(List.of("nodeB:asked by node A"), RecordingCommand.runs);
    }

    @Test
    void theTaskRouteTakesOnlyTheOtherNodesAndKnownTasks() throws Exception {
        String command = "<TaskPropagationRequestEntity><taskType>" + RecordingCommand.class.getName()
                + "</taskType><initialDelay>0</initialDelay><attributesMap/></TaskPropagationRequestEntity>";
        // not another node: the role check refuses, even an administrator
        assertEquals(403, nodeB.call("POST", "ha/propagateTask", command, "admin",
                "Content-Type: application/xml").status);
        assertEquals(403, nodeB.call("POST", "ha/config/change/modify/notes/x.txt", "", null).status);

        // from another node: no task type, and a class that is no task
        HaPropagationService propagation = bean(nodeA, HaPropagationService.class);
        ArtifactoryServer serverB = on(nodeA, () -> bean(nodeA, ArtifactoryServersCommonService.class)
                .getOtherRunningHaMembers().get(0));
        Callable<PropagateResponse> noType = () -> propagation.propagate(taskRequest(serverB,
                "<TaskPropagationRequestEntity><initialDelay>0</initialDelay><attributesMap/>"
                        + "</TaskPropagationRequestEntity>")).get(0);
        assertEquals(400, on(nodeA, noType).getStatus());
        Callable<PropagateResponse> noTask = () -> propagation.propagate(taskRequest(serverB,
                command.replace(RecordingCommand.class.getName(), "java.lang.String"))).get(0);
        PropagateResponse refused = on(nodeA, noTask);
        assertEquals(500, refused.getStatus());
        assertEquals("Could not start propagated task class java.lang.String", content(refused));
    }

    private static PropagationConfig taskRequest(ArtifactoryServer server, String xml) {
        return new PropagationConfig.Builder<InputStream>()
                .uri("/api/ha/propagateTask")
                .servers(new ArrayList<>(List.of(server)))
                .event("propagateTask")
                .httpMethod(HttpMethod.POST)
                .entity(new StringEntity(xml, ContentType.APPLICATION_XML))
                .maxReTries(1)
                .returnedClass(InputStream.class)
                .build();
    }

    private static String content(PropagateResponse response) throws Exception {
        return new String(((InputStream) response.getContent()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
