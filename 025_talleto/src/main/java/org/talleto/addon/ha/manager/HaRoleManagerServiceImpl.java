/*
 * Decides whether this server is recorded as primary or member in an HA cluster, and stores the
 * role only when it changes. It reads the current member record, treats the node properties'
 * primary flag as a preference, and grants primary only if no other active member already holds
 * it. Otherwise the server becomes a member.
 */
package org.talleto.addon.ha.manager;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ha.HaNodeProperties;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HaRoleManagerServiceImpl implements HaRoleManagerService {
    private static final Logger log = LoggerFactory.getLogger(HaRoleManagerServiceImpl.class);

    @Autowired
    private ArtifactoryServersCommonService serversService;

    @Override
    public void updateArtifactoryServerRole() {
        ArtifactoryServer artifactoryServer = serversService.getCurrentMember();
        // A null member record or a non-HA running mode ends the call before any role is written.
        if (artifactoryServer == null || ArtifactoryRunningMode.HA != artifactoryServer.getArtifactoryRunningMode()) {
            log.info("HA is not enabled on this server.");
            return;
        }
        HaNodeProperties haNodeProperties = ArtifactoryHome.get().getHaNodeProperties();
        // Missing node properties count as not preferring primary.
        boolean preferredPrimary = haNodeProperties != null && haNodeProperties.isPrimary();
        ArtifactoryServerRole effectiveServerRole;
        String serverName = artifactoryServer.getServerId();
        if (preferredPrimary) {
            // Only other active members are checked, so this server's own stored role never blocks
            // it; for example, a preferred primary facing one other active primary becomes MEMBER.
            List<ArtifactoryServer> primaries = serversService.getOtherActiveMembers().stream()
                    .filter(ArtifactoryServersCommonService.isPrimary)
                    .collect(Collectors.toList());
            if (primaries.isEmpty()) {
                effectiveServerRole = ArtifactoryServerRole.PRIMARY;
                log.info("Artifactory server '{}' set as {}", serverName, effectiveServerRole.getPrettyName());
            } else {
                effectiveServerRole = ArtifactoryServerRole.MEMBER;
                log.error("Could not set Artifactory server '{}' as {}, {} already exists. " +
                                "Setting as {}", serverName, ArtifactoryServerRole.PRIMARY.getPrettyName(),
                        ArtifactoryServerRole.PRIMARY.getPrettyName(), effectiveServerRole.getPrettyName());
            }
        } else {
            effectiveServerRole = ArtifactoryServerRole.MEMBER;
            log.info("Artifactory server '{}' set as {}", serverName, effectiveServerRole.getPrettyName());
        }
        // Writes only when the stored role differs, so repeated calls with an unchanged outcome
        // make no update.
        if (artifactoryServer.getServerRole() != effectiveServerRole) {
            serversService.updateArtifactoryServerRole(serverName, effectiveServerRole);
        }


    }


}
