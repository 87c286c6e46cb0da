// Stand-in for the server core: the cluster (HA) add-on as the licence code calls it.
package org.talleto.addon.ha;

import java.util.Set;

import org.talleto.addon.Addon;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface HaCommonAddon extends Addon {

    void updateArtifactoryServerRole();

    void propagateLicenseChanges();

    void propagateActivateLicense(ArtifactoryServer server, Set<String> licenseKeyHashes);

    boolean isHaEnabled();

    boolean isPrimary();

    String getCurrentMemberServerId();

    /**
     * Asks the primary node to write the Packages indices of the whole Opkg repository.
     */
    void propagateOpkgReindexAll(ArtifactoryServer server, String repoKey, boolean async, boolean writeProps);

    /**
     * Sends the message to the other nodes, in the background.
     */
    void notifyAsync(org.talleto.addon.ha.workitem.HaMessageWorkItem workItem);

    /**
     * Tells the other nodes to drop the Debian metadata cache entry of the path.
     */
    void propagateDebianUpdateCache(org.talleto.repo.RepoPath path);
}
