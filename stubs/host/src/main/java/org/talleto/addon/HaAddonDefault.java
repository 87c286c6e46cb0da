// Stand-in for the server core: its default (unlicensed) high-availability add-on: one node, no guard, no other node
// to tell.
package org.talleto.addon;

import org.springframework.stereotype.Component;
import org.talleto.addon.ha.workitem.HaMessageWorkItem;
import org.talleto.api.context.ContextHelper;

@Component
public class HaAddonDefault implements HaAddon {

    @Override
    public Object getConflictsGuard(String queueName) {
        return null;
    }

    @Override
    public String getCurrentMemberServerId() {
        return ContextHelper.get().getServerId();
    }

    @Override
    public boolean isHaEnabled() {
        return false;
    }

    @Override
    public void notifyAsync(HaMessageWorkItem workItem) {
    }

    @Override
    public void propagateGemsVersionsReindex(String repoKey) {
    }

    @Override
    public java.util.List<org.talleto.storage.db.servers.model.ArtifactoryServer> getAllArtifactoryServers() {
        return ContextHelper.get().beanForType(
                org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.class).getActiveMembers();
    }

    @Override
    public void propagateReplicationListener(org.talleto.addon.replication.event.ReplicationOwnerModel owner) {
    }

    @Override
    public void propagateRemoveReplicationListener(org.talleto.addon.replication.event.ReplicationOwnerModel owner) {
    }

    @Override
    public void propagateReplicationEvents(String node,
            org.talleto.addon.replication.event.ReplicationEventQueueWorkItem events) {
    }

    private final java.util.Map<String, org.talleto.addon.ha.semaphore.SemaphoreWrapper> semaphores =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One node: a semaphore of this process.
     */
    @Override
    public org.talleto.addon.ha.semaphore.SemaphoreWrapper getSemaphore(String semaphoreName) {
        return semaphores.computeIfAbsent(semaphoreName,
                name -> new org.talleto.addon.ha.semaphore.JVMSemaphoreWrapper(new java.util.concurrent.Semaphore(1)));
    }
}
