// Stand-in for the server core: the last replication status of a repository; without the replication add-on's
// bookkeeping (062) a repository that exists has never replicated.
package org.talleto.addon.replication;

import javax.ws.rs.core.Response;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class ReplicationStatusHelper {

    private final RepoPath repoPath;
    private final InternalRepositoryService repositoryService;

    public ReplicationStatusHelper(RepoPath repoPath, InternalRepositoryService repositoryService,
            AuthorizationService authorizationService, CentralConfigService centralConfigService) {
        this.repoPath = repoPath;
        this.repositoryService = repositoryService;
    }

    public Response getStatus() {
        if (repositoryService.repositoryByKey(repoPath.getRepoKey()) == null) {
            return Response.status(404).build();
        }
        return Response.ok(java.util.Collections.singletonMap("status", "never_run")).build();
    }
}
