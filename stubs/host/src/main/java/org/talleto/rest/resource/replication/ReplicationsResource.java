// Stand-in for the server core: /api/replications: the global block switch (GET global, POST block and unblock with
// ?push= and ?pull=), the replication jobs (GET jobs), and the event stream that pulling servers subscribe to (POST
// channels/establishChannel with the subscriber's ReplicationOwnerModel, DELETE channels/removeChannel), all
// through the replication add-on; admins only.
package org.talleto.rest.resource.replication;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationType;
import org.talleto.addon.replication.event.OutboundReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.security.AuthorizationService;

@Component
@Path("replications")
public class ReplicationsResource {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AuthorizationService authorizationService;

    private ReplicationAddon addon() {
        return addonsManager.addonByType(ReplicationAddon.class);
    }

    private Response notAdmin() {
        return Response.status(authorizationService.isAnonymous() ? 401 : 403)
                .entity("Only an admin may manage replications").type("text/plain").build();
    }

    @GET
    @Path("global")
    @Produces(MediaType.APPLICATION_JSON)
    public Response global() {
        return authorizationService.isAdmin() ? addon().getGlobalReplicationConfig() : notAdmin();
    }

    @POST
    @Path("block")
    public Response block(@QueryParam("push") String push, @QueryParam("pull") String pull) {
        return authorizationService.isAdmin() ? addon().blockPushPull(push, pull) : notAdmin();
    }

    @POST
    @Path("unblock")
    public Response unblock(@QueryParam("push") String push, @QueryParam("pull") String pull) {
        return authorizationService.isAdmin() ? addon().unblockPushPull(push, pull) : notAdmin();
    }

    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response jobs(@QueryParam("startedAfter") String startedAfter,
            @QueryParam("finishedBefore") String finishedBefore, @QueryParam("jobStatus") JobStatus jobStatus,
            @QueryParam("replicationType") ReplicationType replicationType,
            @QueryParam("replicationStrategy") ReplicationStrategy replicationStrategy,
            @QueryParam("sourceRepo") String sourceRepo, @QueryParam("targetURL") String targetUrl) {
        if (!authorizationService.isAdmin()) {
            return notAdmin();
        }
        return Response.ok(addon().getReplicationJobs(startedAfter, finishedBefore, jobStatus, replicationType,
                replicationStrategy, sourceRepo, targetUrl)).build();
    }

    /**
     * Opens an outbound channel of the repository's events and streams them (JSON lines) until it closes.
     */
    @POST
    @Path("channels/establishChannel")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response establishChannel(ReplicationOwnerModel owner,
            @HeaderParam("X-Artifactory-HA-Originated-ServerId") String originNode) {
        if (!authorizationService.isAdmin()) {
            return notAdmin();
        }
        ReplicationChannel channel;
        try {
            channel = addon().establishReplicationChannel(owner, owner.getOwner(), originNode, null);
        } catch (RuntimeException e) {
            return Response.status(400).entity(e.getMessage()).type("text/plain").build();
        }
        if (!(channel instanceof OutboundReplicationChannel)) {
            return Response.status(400).entity("No event stream for " + owner.getChannelType()).type("text/plain")
                    .build();
        }
        StreamingOutput stream = ((OutboundReplicationChannel) channel)::write;
        return Response.ok(stream, MediaType.APPLICATION_JSON).build();
    }

    @DELETE
    @Path("channels/removeChannel")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeChannel(ReplicationOwnerModel owner) {
        if (!authorizationService.isAdmin()) {
            return notAdmin();
        }
        addon().removeReplicationChannel(owner);
        return Response.noContent().build();
    }
}
