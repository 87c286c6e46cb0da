// Stand-in for the server core: runs a replication asked for over REST; without the replication add-on's handling
// (062) it answers that the repository is missing (404) or that no replication runs here (400).
package org.talleto.addon.replication;

import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class ReplicationRequestHandler {

    private final InternalRepositoryService repositoryService;

    public ReplicationRequestHandler(AddonsManager addonsManager, InternalRepositoryService repositoryService,
            CentralConfigService centralConfigService) {
        this.repositoryService = repositoryService;
    }

    public Response replicate(RepoPath repoPath, ReplicationRequest replicationRequest) {
        if (repositoryService.repositoryByKey(repoPath.getRepoKey()) == null) {
            return Response.status(404).entity("Could not find repository '" + repoPath.getRepoKey() + "'.").build();
        }
        return Response.status(400).entity("No replication is configured for '" + repoPath.getRepoKey() + "'.")
                .build();
    }
}
