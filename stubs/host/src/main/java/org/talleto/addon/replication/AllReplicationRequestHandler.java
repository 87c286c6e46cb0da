// Stand-in for the server core: runs the replications of a repository asked for over REST, one after the other, as
// ReplicationRequestHandler runs one; the first refusal is the answer.
package org.talleto.addon.replication;

import java.util.List;

import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class AllReplicationRequestHandler {

    public Response replicate(RepoPath repoPath, List<ReplicationRequest> replicationRequests, String forcedStrategy) {
        ArtifactoryContext context = ContextHelper.get();
        ReplicationRequestHandler handler = new ReplicationRequestHandler(context.beanForType(AddonsManager.class),
                context.beanForType(InternalRepositoryService.class), context.beanForType(CentralConfigService.class));
        Response answer = Response.status(400).entity("No replication is asked for '" + repoPath + "'.").build();
        for (ReplicationRequest request : replicationRequests) {
            answer = handler.replicate(repoPath, request);
            if (answer.getStatus() >= 400) {
                return answer;
            }
        }
        return answer;
    }
}
