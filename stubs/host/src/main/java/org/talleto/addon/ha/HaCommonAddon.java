// Stand-in for the server core: the cluster (HA) add-on as the licence code calls it.
package org.talleto.addon.ha;

import java.util.Set;

import org.talleto.addon.Addon;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface HaCommonAddon extends Addon {

    void updateArtifactoryServerRole();

    void propagateLicenseChanges();

    void propagateActivateLicense(ArtifactoryServer server, Set<String> licenseKeyHashes);

    /**
     * The locks of a category of work (one per key), shared by the cluster's nodes.
     */
    <K> org.jalrenor.storage.common.ConflictsGuard<K> getConflictsGuard(String categoryName);

    /**
     * The lock of that name, shared by the cluster's nodes.
     */
    org.jalrenor.storage.common.ConflictGuard getConflictGuard(String name);
    boolean isHaEnabled();

    /**
     * Whether this node is set up as a cluster node (its node properties), licensed or not.
     */
    boolean isHaConfigured();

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

    /**
     * The id this server answers in X-Artifactory-Id (its server id), by which servers tell each other apart.
     */
    default String getHostId() {
        return org.talleto.api.context.ContextHelper.get().getServerId();
    }

    /**
     * Tells the other nodes to reload their user plugins.
     */
    default void propagatePluginReload() {
    }

    /**
     * Tells the other nodes that Xray's repository policies changed.
     */
    void propagateXrayPolicyChangeNotification();
}
