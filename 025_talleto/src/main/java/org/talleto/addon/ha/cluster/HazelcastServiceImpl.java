/*
 * Runs this node's Hazelcast member and exposes its maps, locks and topics to the HA add-on. init
 * must come first. It schedules a repeating job that re-reads the other active servers from the
 * database and adds new ones to the TCP/IP join list. It then builds the instance from the join
 * port, network interfaces and the members known at startup, records the join port for this
 * server, and registers a listener that logs membership changes. Every map, lock and topic method
 * dereferences the instance field, which is null until init builds it.
 */
package org.talleto.addon.ha.cluster;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.HaMessageTopic;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.common.ha.HaNodeProperties;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HazelcastServiceImpl implements HazelcastService {

    private static final Logger log = LoggerFactory.getLogger(HazelcastServiceImpl.class);

    /**
     * Source of the other active servers and store for this node's join port; injected by Spring.
     */
    @Autowired
    private ArtifactoryServersCommonService serversService;
    @Autowired
    private TaskService taskService;

    /**
     * Assigned by initHazelcast. init returns early once it is non-null, so later init calls
     * neither reschedule the job nor rebuild the member.
     */
    private HazelcastInstance hazelcastInstance;

    private Function<ArtifactoryServer, String> toHazelCastFormat = (artifactoryServer) -> {
        try {
            if (artifactoryServer == null) {
                return null;
            }
            String otherServerHost = new URL(artifactoryServer.getContextUrl()).getHost();
            int otherServerJoinPort = artifactoryServer.getMembershipPort();
            return otherServerHost + ":" + otherServerJoinPort;
        } catch (MalformedURLException e) {
            log.error("Fail to resolve the IP address and the port from '{}'.", artifactoryServer.getContextUrl());
            return null;
        }
    };

    private Predicate<String> notNull = Objects::nonNull;

    @Override
    public void init() {
        if (hazelcastInstance != null) {
            return;
        }
        initMemberIntroductionJob();
        initHazelcast();
    }

    private void initMemberIntroductionJob() {
        // Interval and stale interval are configured in seconds and converted to milliseconds,
        // e.g. 30 becomes 30000.
        TaskBase membersIntroduction = TaskUtils.createRepeatingTask(HazelcastMembersIntroductionJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.haMembersIntroductionIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.haMembersIntroductionStaleIntervalSecs.getLong()));
        taskService.startTask(membersIntroduction, false);
    }

    private void initHazelcast() {
        try {
            String serverId = ContextHelper.get().getServerId();
            // The join port, and both interfaces below, come from the HA node properties.
            int joinPort = getJoinPort();
            String activeInterface = getHazelcastNetworkInterface();
            String publicInterface = getHazelcastPublicInterface();

            List<ArtifactoryServer> otherActiveMembers = serversService.getOtherActiveMembers();
            // Guava's transform and filter are lazy views; copying into the list runs the
            // conversion once and keeps only parsable addresses.
            Iterable<String> dbMembers = Iterables.transform(otherActiveMembers, toHazelCastFormat::apply);
            dbMembers = Iterables.filter(dbMembers, notNull::test);
            List<String> otherMembers = Lists.newArrayList(dbMembers);
            int heartbeatTimeout = ConstantValues.haHeartbeatStaleIntervalSecs.getInt();
            boolean activateManagementSupport = ConstantValues.hazelcastManagement.getBoolean();
            String managementSupportUrl = ConstantValues.hazelcastManagementUrl.getString();
            int mapMaxBackup = ConstantValues.hazelcastMapMaxBackupCount.getInt();
            log.info("Adding {} to hazelcast", serverId);
            hazelcastInstance = HazelcastBuilder.build(joinPort, serverId, activeInterface, otherMembers,
                    heartbeatTimeout, activateManagementSupport, managementSupportUrl,
                    publicInterface, mapMaxBackup);

            // Update server record
            log.debug("Updating Artifactory join port to: {}", joinPort);
            // Records the join port, which getJoinPort may have chosen at random, against this
            // server's id.
            serversService.updateArtifactoryJoinPort(ContextHelper.get().getServerId(), joinPort);

            // The listener only logs; removals are logged at error level, additions and attribute
            // changes at info.
            hazelcastInstance.getCluster().addMembershipListener(new MembershipListener() {
                @Override
                public void memberAdded(MembershipEvent membershipEvent) {
                    InetSocketAddress inetSocketAddress = membershipEvent.getMember().getSocketAddress();
                    String id = membershipEvent.getMember().getUuid();
                    log.info("Hazelcast member has been added, address: {}, uuid:{}", inetSocketAddress, id);
                }

                @Override
                public void memberRemoved(MembershipEvent membershipEvent) {
                    InetSocketAddress inetSocketAddress = membershipEvent.getMember().getSocketAddress();
                    String id = membershipEvent.getMember().getUuid();
                    log.error("Hazelcast member has been removed, address: {}, uuid:{}", inetSocketAddress, id);
                }

                @Override
                public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
                    log.info("Hazelcast attribute has been changed {}", memberAttributeEvent);
                }
            });
        } catch (IOException e) {
            // Both getJoinPort's socket and URL parsing can throw IOException
            // (MalformedURLException is a subclass); it is rethrown unchecked.
            throw new IllegalStateException("Failed to init HazelcastService", e);
        }
    }

    /**
     * Bind interface: the configured Hazelcast interface if set, otherwise the host of this node's
     * context URL. A missing properties file throws IllegalStateException.
     */
    private String getHazelcastNetworkInterface() throws MalformedURLException {
        HaNodeProperties haNodeProperties = ArtifactoryHome.get().getHaNodeProperties();
        if (haNodeProperties == null) {
            throw new IllegalStateException("Missing Ha node properties file, the file is required in HA environment");
        }
        String activeInterface = haNodeProperties.getHazelcastInterface();
        if (activeInterface == null) {
            activeInterface = new URL(haNodeProperties.getContextUrl()).getHost();
        }
        return activeInterface;
    }

    /**
     * Returns null when no Hazelcast interface is configured, otherwise the context URL host. So
     * with an interface set, it binds there and the context host is public; without one, it binds
     * to the context host and no public interface is given.
     */
    private String getHazelcastPublicInterface() throws MalformedURLException {
        HaNodeProperties haNodeProperties = ArtifactoryHome.get().getHaNodeProperties();
        if (haNodeProperties == null) {
            throw new IllegalStateException("Missing Ha node properties file, the file is required in HA environment");
        }
        String activeInterface = haNodeProperties.getHazelcastInterface();
        if (activeInterface == null) {
            return null;
        }
        return new URL(haNodeProperties.getContextUrl()).getHost();
    }

    @Override
    public boolean tryLockOnMap(String mapName, String key, long timeout, TimeUnit timeUnit) throws InterruptedException {
        // The lease is in minutes. A positive value makes Hazelcast release the lock by itself
        // after that time (5 means five minutes); zero or less means the lock is held until
        // unlocked.
        long leaseTime = ConstantValues.hazelcastMaxLockLeaseTime.getLong();
        log.trace("Trying to lock key '{}' of map '{}'", key, mapName);
        boolean success;
        if (leaseTime > 0) {
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, timeUnit, leaseTime, TimeUnit.MINUTES);
        } else {
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, timeUnit);
        }
        log.trace("After lock key '{}' of map '{}': {}", key, mapName, success);
        return success;
    }

    @Override
    public boolean isLockOnMap(String mapName, String key) {
        log.trace("Trying to lock key '{}' of map '{}'", key, mapName);
        // Only queries the lock state and acquires nothing.
        boolean success = hazelcastInstance.getMap(mapName).isLocked(key);
        log.trace("After lock key '{}' of map '{}': {}", key, mapName, success);
        return success;
    }

    @Override
    public void unlockOnMap(String mapName, String key) {
        log.trace("Unlocking key '{}' of map '{}'", key, mapName);
        hazelcastInstance.getMap(mapName).unlock(key);
    }

    @Override
    public void forceUnlockOnMap(String mapName, String key) {
        log.trace("Force unlocking key '{}' of map '{}'", key, mapName);
        // Releases the key whoever holds the lock.
        hazelcastInstance.getMap(mapName).forceUnlock(key);
    }

    @Override
    public <K, V> IMap<K, V> getMap(String mapName) {
        return hazelcastInstance.getMap(mapName);
    }

    @Override
    public ILock getLock(String lockName) {
        return hazelcastInstance.getLock(lockName);
    }

    @Override
    public <E extends HaMessage> void sendMessage(HaMessageTopic haMessageTopic, @Nullable E message) {
        // The check skips building the message text when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Sending message from server '{}' to topic '{}' {}",
                    ContextHelper.get().getServerId(),
                    haMessageTopic.topicName(),
                    message != null ? "[" + message + "]" : ""
            );
        }
        // Publishes to the topic named by the enum; the message may be null.
        hazelcastInstance.getTopic(haMessageTopic.topicName()).publish(message);
    }

    @Override
    public void shutdown() {
        log.debug("Hazelcast shutdown started");
        // Does nothing to the instance if init never built it.
        if (hazelcastInstance != null) {
            hazelcastInstance.shutdown();
        }
        log.debug("Hazelcast shutdown finished");
    }

    @Override
    public void introduceMembers() {
        List<ArtifactoryServer> activeMembers = serversService.getOtherActiveMembers();
        // The database is queried on every call, so members started after this node get picked up.
        Iterable<String> dbMembers = activeMembers.stream()
                .map(toHazelCastFormat)
                .filter(notNull)
                .collect(Collectors.toList());
        for (String dbMember : dbMembers) {
            TcpIpConfig tcpIpConfig = hazelcastInstance.getConfig().getNetworkConfig().getJoin().getTcpIpConfig();
            // Only addresses not already in the join configuration are added, so repeated runs
            // create no duplicates.
            if (!tcpIpConfig.getMembers().contains(dbMember)) {
                log.debug("Introducing new member to to node :'{}'", dbMember);
                tcpIpConfig.addMember(dbMember);
            }
        }
    }

    @Override
    public int lockingMapSize(String mapName) {
        // Counts the entries of the named map.
        return hazelcastInstance.getMap(mapName).size();
    }

    @Override
    public Set<String> lockingMapKeySet(String mapName) {
        // Keys are converted with toString, so non-string keys come back in their string form.
        return hazelcastInstance.getMap(mapName).keySet().stream().map(Object::toString).collect(Collectors.toSet());
    }

    private int getJoinPort() throws IOException {
        Integer joinPort = ArtifactoryHome.get().getHaNodeProperties().getMembershipPort();
        if (joinPort == null) {
            // Find an available port on your machine
            ServerSocket serverSocket = new ServerSocket(0);
            joinPort = serverSocket.getLocalPort();
            serverSocket.close();
            log.info("Property {} was not specified in {}. using automatically allocated port {}", "membership.port", "ha-node.properties", joinPort);
        }
        return joinPort;
    }

    /**
     * Used by HazelcastStatus; returns null until init has built the instance.
     */
    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    @JobCommand(description = "Scans for new HA node members to join to the cluster",
            singleton = true,
            runOnlyOnPrimary = false,
            schedulerUser = TaskUser.SYSTEM,
            manualUser = TaskUser.SYSTEM)
    public static class HazelcastMembersIntroductionJob extends QuartzCommand {
        @Override
        protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
            ContextHelper.get().beanForType(HazelcastService.class).introduceMembers();
        }
    }
}
