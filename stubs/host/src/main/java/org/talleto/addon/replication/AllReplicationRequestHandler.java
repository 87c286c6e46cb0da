// Stand-in for the server core: runs the replications of a repository asked for over REST; without the replication
// add-on's handling (062) no replication runs here (400).
package org.talleto.addon.replication;

import java.util.List;

import javax.ws.rs.core.Response;

import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.repo.RepoPath;

public class AllReplicationRequestHandler {

    public Response replicate(RepoPath repoPath, List<ReplicationRequest> replicationRequests, String forcedStrategy) {
        return Response.status(400).entity("No replication is configured for '" + repoPath.getRepoKey() + "'.")
                .build();
    }
}
