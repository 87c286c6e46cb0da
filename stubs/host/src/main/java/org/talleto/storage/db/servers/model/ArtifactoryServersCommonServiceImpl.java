// Stand-in for the server core: the servers table kept in memory; a single node registers none. A cluster node
// (setting ha.configured) registers itself (ha.contextUrl, ha.membershipPort, running) and the other nodes the
// settings name: ha.nodes=<id>,... with ha.node.<id>.contextUrl, .membershipPort and .primary.
package org.talleto.storage.db.servers.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.springframework.stereotype.Service;

@Service
public class ArtifactoryServersCommonServiceImpl implements ArtifactoryServersCommonService {

    private final Map<String, ArtifactoryServer> servers = new ConcurrentHashMap<>();

    /**
     * This server's context (not the thread's: two nodes may run in one process).
     */
    @Autowired(required = false)
    private ApplicationContext applicationContext;

    public void register(ArtifactoryServer server) {
        servers.put(server.getServerId(), server);
    }

    @PostConstruct
    void registerClusterNodes() {
        ArtifactoryHome home = context() != null ? context().getArtifactoryHome() : null;
        if (home == null || !home.isHaConfigured()) {
            return;
        }
        ArtifactoryProperties settings = home.getArtifactoryProperties();
        String version = settings.getProperty("version", "1.0");
        register(node(serverId(), settings.getProperty("ha.contextUrl", null),
                settings.getProperty("ha.membershipPort", null), ArtifactoryServerRole.MEMBER, version));
        for (String id : settings.getProperty("ha.nodes", "").split(",")) {
            if (!id.trim().isEmpty()) {
                String prefix = "ha.node." + id.trim() + ".";
                register(node(id.trim(), settings.getProperty(prefix + "contextUrl", null),
                        settings.getProperty(prefix + "membershipPort", null),
                        Boolean.parseBoolean(settings.getProperty(prefix + "primary", "false"))
                                ? ArtifactoryServerRole.PRIMARY : ArtifactoryServerRole.MEMBER, version));
            }
        }
    }

    private static ArtifactoryServer node(String id, String contextUrl, String membershipPort,
            ArtifactoryServerRole role, String version) {
        ArtifactoryServer server = new ArtifactoryServer(id, contextUrl, version, role, ArtifactoryRunningMode.HA,
                ArtifactoryServerState.RUNNING, null);
        if (membershipPort != null && !membershipPort.isEmpty()) {
            server.setMembershipPort(Integer.parseInt(membershipPort));
        }
        return server;
    }

    private ArtifactoryContext context() {
        return applicationContext instanceof ArtifactoryContext ? (ArtifactoryContext) applicationContext
                : ContextHelper.get();
    }

    private String serverId() {
        return context().getServerId();
    }

    @Override
    public List<ArtifactoryServer> getActiveMembers() {
        return List.copyOf(servers.values());
    }

    @Override
    public List<ArtifactoryServer> getOtherActiveMembers() {
        String serverId = serverId();
        return servers.values().stream().filter(s -> !s.getServerId().equals(serverId)).collect(Collectors.toList());
    }

    @Override
    public ArtifactoryServer getRunningHaPrimary() {
        return servers.values().stream().filter(s -> s.getServerRole() == ArtifactoryServerRole.PRIMARY).findFirst()
                .orElse(null);
    }

    @Override
    public boolean updateArtifactoryLicenseHash(String serverId, long heartbeat, String licenseKeyHash) {
        ArtifactoryServer server = servers.get(serverId);
        if (server == null) {
            return false;
        }
        server.setLicenseKeyHash(licenseKeyHash, heartbeat);
        return true;
    }

    @Override
    public ArtifactoryServer getCurrentMember() {
        return servers.get(serverId());
    }

    @Override
    public List<ArtifactoryServer> getOtherRunningHaMembers() {
        return getOtherActiveMembers().stream()
                .filter(s -> s.getArtifactoryRunningMode() == ArtifactoryRunningMode.HA
                        && s.getServerState() == ArtifactoryServerState.RUNNING)
                .collect(Collectors.toList());
    }

    @Override
    public boolean updateArtifactoryJoinPort(String serverId, int port) {
        ArtifactoryServer server = servers.get(serverId);
        if (server == null) {
            return false;
        }
        server.setMembershipPort(port);
        return true;
    }

    @Override
    public boolean updateArtifactoryServerRole(String serverId, ArtifactoryServerRole role) {
        ArtifactoryServer server = servers.get(serverId);
        if (server == null) {
            return false;
        }
        server.setServerRole(role);
        return true;
    }
}
