// Stand-in for the server core: its default HaCommonAddon, for a single node with no cluster to tell.
package org.talleto.addon.ha;

import java.util.Set;

import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.springframework.stereotype.Component;

@Component
public class HaCommonAddonDefault implements HaCommonAddon {

    @Override
    public void updateArtifactoryServerRole() {
    }

    @Override
    public void propagateLicenseChanges() {
    }

    @Override
    public void propagateActivateLicense(ArtifactoryServer server, Set<String> licenseKeyHashes) {
    }

    private final java.util.Map<String, org.jalrenor.storage.common.ConflictsGuard<?>> conflictsGuards =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One node: the locks of this process.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <K> org.jalrenor.storage.common.ConflictsGuard<K> getConflictsGuard(String categoryName) {
        return (org.jalrenor.storage.common.ConflictsGuard<K>) conflictsGuards.computeIfAbsent(categoryName,
                name -> new org.jalrenor.storage.common.LockingMapConflictsGuard<>());
    }

    @Override
    public boolean isHaEnabled() {
        return false;
    }

    /**
     * The home's settings say whether this node is set up as a cluster node (no licence is asked).
     */
    @Override
    public boolean isHaConfigured() {
        return org.talleto.common.ArtifactoryHome.get().isHaConfigured();
    }

    @Override
    public boolean isPrimary() {
        return true;
    }

    @Override
    public String getCurrentMemberServerId() {
        return org.talleto.api.context.ContextHelper.get().getServerId();
    }

    @Override
    public void propagateOpkgReindexAll(ArtifactoryServer server, String repoKey, boolean async, boolean writeProps) {
    }

    @Override
    public void notifyAsync(org.talleto.addon.ha.workitem.HaMessageWorkItem workItem) {
    }

    @Override
    public void propagateDebianUpdateCache(org.talleto.repo.RepoPath path) {
    }

    @Override
    public void propagateXrayPolicyChangeNotification() {
    }
}
