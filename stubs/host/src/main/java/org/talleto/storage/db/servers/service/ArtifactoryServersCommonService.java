// Stand-in for the server core: the servers table of the nodes that share this installation.
package org.talleto.storage.db.servers.service;

import java.util.List;
import java.util.function.Predicate;

import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;

public interface ArtifactoryServersCommonService {

    Predicate<ArtifactoryServer> isPrimary = server -> server.getServerRole() == ArtifactoryServerRole.PRIMARY;

    List<ArtifactoryServer> getActiveMembers();

    List<ArtifactoryServer> getOtherActiveMembers();

    ArtifactoryServer getRunningHaPrimary();

    boolean updateArtifactoryLicenseHash(String serverId, long heartbeat, String licenseKeyHash);

    /**
     * This node's record, or null when it has none (a node outside a cluster).
     */
    ArtifactoryServer getCurrentMember();

    /**
     * The other nodes of the cluster that are running.
     */
    List<ArtifactoryServer> getOtherRunningHaMembers();

    boolean updateArtifactoryJoinPort(String serverId, int port);

    boolean updateArtifactoryServerRole(String serverId, ArtifactoryServerRole role);
}
