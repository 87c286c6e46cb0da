package org.talleto.addon.ha.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

/**
 * Builds this node's Hazelcast member: bound to the given interface and join port only, joining the listed members
 * over TCP/IP (no multicast).
 */
abstract class HazelcastBuilder {

    private HazelcastBuilder() {
    }

    /**
     * @param otherMembers     "host:port" of the members to join
     * @param heartbeatTimeout seconds without a heartbeat after which a member is dropped
     * @param publicInterface  the address the other members reach this one at, or null for the bound one
     * @param mapMaxBackup     how many backups each map entry has
     */
    static HazelcastInstance build(int joinPort, String serverId, String activeInterface, List<String> otherMembers,
            int heartbeatTimeout, boolean activateManagementSupport, String managementSupportUrl,
            String publicInterface, int mapMaxBackup) {
        Config config = new Config(serverId);
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.max.no.heartbeat.seconds", String.valueOf(heartbeatTimeout));
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.getMemberAttributeConfig().setStringAttribute("serverId", serverId);

        NetworkConfig network = config.getNetworkConfig();
        network.setPort(joinPort).setPortAutoIncrement(false);
        network.getInterfaces().setEnabled(true).addInterface(activeInterface);
        if (publicInterface != null) {
            network.setPublicAddress(publicInterface + ":" + joinPort);
        }
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAwsConfig().setEnabled(false);
        TcpIpConfig tcpIp = join.getTcpIpConfig().setEnabled(true);
        tcpIp.addMember(activeInterface + ":" + joinPort);
        otherMembers.forEach(tcpIp::addMember);

        config.getMapConfig("default").setBackupCount(mapMaxBackup);
        if (activateManagementSupport) {
            config.getManagementCenterConfig().setEnabled(true).setUrl(managementSupportUrl);
        }
        return Hazelcast.newHazelcastInstance(config);
    }
}
