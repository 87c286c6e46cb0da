// Stand-in for the server core: this node's place in a cluster (the settings ha.*: whether it is the primary, its
// URL for the other nodes, its cluster membership port and the network interface the cluster binds to).
package org.talleto.common.ha;

import java.util.Map;
import java.util.TreeMap;

import org.talleto.common.ArtifactoryProperties;

public class HaNodeProperties {

    private final String serverId;
    private final boolean primary;
    private final String contextUrl;
    private final Integer membershipPort;
    private final String hazelcastInterface;

    public HaNodeProperties(String serverId, ArtifactoryProperties settings) {
        this.serverId = serverId;
        this.primary = Boolean.parseBoolean(settings.getProperty("ha.primary", "true"));
        this.contextUrl = settings.getProperty("ha.contextUrl", null);
        String port = settings.getProperty("ha.membershipPort", null);
        this.membershipPort = port == null || port.isEmpty() ? null : Integer.valueOf(port);
        this.hazelcastInterface = settings.getProperty("ha.hazelcastInterface", null);
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    /**
     * Null when not set (a free port is taken).
     */
    public Integer getMembershipPort() {
        return membershipPort;
    }

    /**
     * Null when not set (the host of the context URL is used).
     */
    public String getHazelcastInterface() {
        return hazelcastInterface;
    }

    /**
     * The properties as the node properties file names them.
     */
    public Map<String, String> getPropertiesMap() {
        Map<String, String> map = new TreeMap<>();
        map.put("node.id", serverId);
        map.put("primary", String.valueOf(primary));
        if (contextUrl != null) {
            map.put("context.url", contextUrl);
        }
        if (membershipPort != null) {
            map.put("membership.port", String.valueOf(membershipPort));
        }
        if (hazelcastInterface != null) {
            map.put("hazelcast.interface", hazelcastInterface);
        }
        return map;
    }
}
