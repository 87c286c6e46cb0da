// Stand-in for the server core: runs a replication asked for over REST through the replication add-on: a remote's
// pull from its URL, a local's push to the URL of the request, or else the local's configured push replications.
package org.talleto.addon.replication;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class ReplicationRequestHandler {

    private final AddonsManager addonsManager;
    private final InternalRepositoryService repositoryService;
    private final CentralConfigService centralConfigService;

    public ReplicationRequestHandler(AddonsManager addonsManager, InternalRepositoryService repositoryService,
            CentralConfigService centralConfigService) {
        this.addonsManager = addonsManager;
        this.repositoryService = repositoryService;
        this.centralConfigService = centralConfigService;
    }

    public Response replicate(RepoPath repoPath, ReplicationRequest replicationRequest) {
        RepoDescriptor repo = repositoryService.repoDescriptorByKey(repoPath.getRepoKey());
        if (repo == null) {
            return Response.status(404).entity("Could not find repository '" + repoPath.getRepoKey() + "'.").build();
        }
        ReplicationRequest request = replicationRequest == null ? new ReplicationRequest() : replicationRequest;
        boolean deletes = Boolean.TRUE.equals(request.deletes);
        boolean properties = !Boolean.FALSE.equals(request.properties);
        ReplicationAddon replication = addonsManager.addonByType(ReplicationAddon.class);
        BasicStatusHolder status;
        if (repo instanceof RemoteRepoDescriptor) {
            status = replication.performRemoteReplication(new RemoteReplicationSettingsBuilder(repoPath)
                    .url(((RemoteRepoDescriptor) repo).getUrl()).deleteExisting(deletes)
                    .includeProperties(properties).build());
        } else if (request.url != null) {
            status = replication.performLocalReplication(new PushReplicationSettings(repoPath, request.url, null,
                    15000, request.username, request.password, deletes, properties, false, false, null));
        } else {
            List<LocalReplicationDescriptor> pushes = centralConfigService.getDescriptor().getLocalReplications()
                    .stream().filter(push -> push.getRepoKey().equals(repoPath.getRepoKey()))
                    .collect(Collectors.toList());
            if (pushes.isEmpty()) {
                return Response.status(400).entity("No replication is configured for '" + repoPath.getRepoKey()
                        + "'.").build();
            }
            status = new BasicStatusHolder();
            for (LocalReplicationDescriptor push : pushes) {
                BasicStatusHolder pushStatus = replication.performLocalReplication(new PushReplicationSettings(push));
                if (pushStatus.isError()) {
                    status = pushStatus;
                }
            }
        }
        return status.isError() ? Response.status(status.getStatusCode()).entity(status.getStatusMsg()).build()
                : Response.ok("Replication of '" + repoPath + "' completed.").build();
    }
}
