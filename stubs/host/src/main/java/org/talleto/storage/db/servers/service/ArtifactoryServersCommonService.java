// Stand-in for the server core: the servers table of the nodes that share this installation.
package org.talleto.storage.db.servers.service;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface ArtifactoryServersCommonService {

    List<ArtifactoryServer> getActiveMembers();

    List<ArtifactoryServer> getOtherActiveMembers();

    ArtifactoryServer getRunningHaPrimary();

    boolean updateArtifactoryLicenseHash(String serverId, long heartbeat, String licenseKeyHash);
}
