// Stand-in for the server core: the servers table kept in memory; a single node registers none.
package org.talleto.storage.db.servers.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.talleto.api.context.ContextHelper;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.springframework.stereotype.Service;

@Service
public class ArtifactoryServersCommonServiceImpl implements ArtifactoryServersCommonService {

    private final Map<String, ArtifactoryServer> servers = new ConcurrentHashMap<>();

    public void register(ArtifactoryServer server) {
        servers.put(server.getServerId(), server);
    }

    @Override
    public List<ArtifactoryServer> getActiveMembers() {
        return List.copyOf(servers.values());
    }

    @Override
    public List<ArtifactoryServer> getOtherActiveMembers() {
        String serverId = ContextHelper.get().getServerId();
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
}
