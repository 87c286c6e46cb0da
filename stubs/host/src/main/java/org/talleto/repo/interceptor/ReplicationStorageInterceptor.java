// Stand-in for the server core: its storage interceptor that offers each change of an item (deploy, delete, the two
// ends of a move, a copy's target) to the replication add-on as a replication event (through the add-on manager, so
// the licence check stays in force).
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

@Component
public class ReplicationStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    private ReplicationAddon addon() {
        return addonsManager.addonByType(ReplicationAddon.class);
    }

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        if (item.isFolder()) {
            addon().offerLocalReplicationMkDirEvent(item.getRepoPath(), false);
        } else {
            addon().offerLocalReplicationDeploymentEvent(item.getRepoPath(), true);
        }
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        addon().offerLocalReplicationDeleteEvent(item.getRepoPath(), !item.isFolder());
    }

    @Override
    public void afterMove(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder,
            Properties properties) {
        addon().offerLocalReplicationDeleteEvent(source.getRepoPath(), !source.isFolder());
        addon().offerLocalReplicationDeploymentEvent(target.getRepoPath(), !target.isFolder());
    }

    @Override
    public void afterCopy(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder,
            Properties properties) {
        addon().offerLocalReplicationDeploymentEvent(target.getRepoPath(), !target.isFolder());
    }
}
