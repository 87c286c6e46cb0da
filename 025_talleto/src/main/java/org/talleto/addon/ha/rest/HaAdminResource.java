/*
 * Serves an admin-only GET endpoint that returns a plain-text dump of the HA cluster state, or 400
 * when HA is off. clusterDump checks the HA addon, then buildDumpMap fills an insertion-ordered
 * multimap, and clusterDump prints each key on its own line with its values below it, indented by
 * a tab. Sections appear in the order members, heartbeats, properties, then the distributed-object
 * kinds in the order first found, with locks last. Members and heartbeats come from the Hazelcast
 * instance held by the service implementation, properties from the HA node properties, and the
 * rest from the instance's distributed objects.
 */
package org.talleto.addon.ha.rest;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.instance.HazelcastInstanceProxy;
import com.hazelcast.internal.cluster.impl.ClusterHeartbeatManager;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.cluster.HazelcastServiceImpl;
import org.talleto.common.ArtifactoryHome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Artifactory HA specific rest admin resource
 */
@Component
@Path("ha-admin")
@RolesAllowed({"admin"})
@Scope("prototype")
public class HaAdminResource {
    private static final Logger log = LoggerFactory.getLogger(HaAdminResource.class);

    private AddonsManager addonsManager;

    private HazelcastService hazelcastService;

    // Both collaborators are injected by Spring through this constructor; with prototype scope
    // each lookup of the resource gets a new instance.
    @Autowired
    public HaAdminResource(AddonsManager addonsManager, HazelcastService hazelcastService) {
        this.addonsManager = addonsManager;
        this.hazelcastService = hazelcastService;
    }

    // A two-member cluster yields a "members" line followed by two tab-indented socket addresses,
    // then a "heartbeats" line with two "address=date" entries, and so on.
    @GET
    @Path("clusterDump")
    public Response clusterDump() {
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // Guards the cast and the cluster calls in buildDumpMap, which assume an HA node.
        if (!haAddon.isHaEnabled()) {
            String entity = "HA is not enabled on this server";
            return Response.status(Response.Status.BAD_REQUEST).entity(entity).build();
        }
        Multimap<String, String> dumpMap = buildDumpMap();
        StringBuilder sb = new StringBuilder();
        // LinkedListMultimap keeps keys in first-insertion order, so sections print in the order
        // buildDumpMap filled them; keys with no values never appear.
        for (String key : dumpMap.keySet()) {
            sb.append(key).append("\n");
            Collection<String> values = dumpMap.get(key);
            for (String value : values) {
                sb.append("\t").append(value).append("\n");
            }
        }
        return Response.ok().entity(sb.toString()).build();
    }

    private Multimap<String, String> buildDumpMap() {
        Multimap<String, String> dumpMap = LinkedListMultimap.create();
        // When the instance is null, both collectors add nothing and the dump holds only the
        // properties section.
        HazelcastInstance hazelcastInstance = ((HazelcastServiceImpl) hazelcastService).getHazelcastInstance();
        collectHazelCastMembersInfo(dumpMap, hazelcastInstance);
        Map<String, String> propertiesMap = ArtifactoryHome.get().getHaNodeProperties().getPropertiesMap();
        for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
            // Each HA node property becomes one "key=value" line, e.g. key "a" with value "1"
            // gives "a=1".
            dumpMap.put("properties", entry.getKey() + "=" + entry.getValue());
        }
        collectHazelcastDistributedObjectInfo(dumpMap, hazelcastInstance);
        return dumpMap;
    }

    private void collectHazelcastDistributedObjectInfo(Multimap<String, String> dumpMap,
            HazelcastInstance hazelcastInstance) {
        if (hazelcastInstance != null) {
            Collection<DistributedObject> distributedObjects = hazelcastInstance.getDistributedObjects();
            // One try covers both loops, so if the instance stops mid-way the entries already
            // added are kept and the failure is logged only at trace level.
            try {
                for (DistributedObject distributedObject : distributedObjects) {
                    // The type checks are separate ifs, not else-ifs, so an object implementing
                    // several of these interfaces is listed under each matching section.
                    if (distributedObject instanceof ISemaphore) {
                        ISemaphore semaphore = (ISemaphore) distributedObject;
                        dumpMap.put("semaphores",
                                semaphore.getName() + " [availablePermits=" + semaphore.availablePermits() + "]");
                    }
                    if (distributedObject instanceof ITopic) {
                        ITopic topic = (ITopic) distributedObject;
                        dumpMap.put("topics", topic.getName());
                    }
                    if (distributedObject instanceof IExecutorService) {
                        IExecutorService executorService = (IExecutorService) distributedObject;
                        dumpMap.put("executorServices", executorService.getName());
                    }
                    if (distributedObject instanceof IMap) {
                        IMap iMap = (IMap) distributedObject;
                        // Map size is read from the cluster at dump time, so it can differ between
                        // nodes or calls.
                        dumpMap.put("maps", iMap.getName() + " [size=" + iMap.size() + "]");
                    }
                }
                // Locks are gathered in a second pass over the same collection, which places the
                // "locks" section after all the others.
                for (DistributedObject distributedObject : distributedObjects) {
                    if (distributedObject instanceof ILock) {
                        ILock lock = (ILock) distributedObject;
                        dumpMap.put("locks", lock.getName());
                    }
                }
            } catch (HazelcastInstanceNotActiveException e) {
                log.trace("hazelcast not active", e);
            }
        }
    }

    private void collectHazelCastMembersInfo(Multimap<String, String> dumpMap,
            HazelcastInstance hazelcastInstance) {
        if (hazelcastInstance != null) {
            Set<Member> members = hazelcastInstance.getCluster().getMembers();
            for (Member member : members) {
                // The address comes from InetSocketAddress.toString, typically "/host:port".
                dumpMap.put("members", member.getInetSocketAddress().toString());
            }
            // Hazelcast 3.12 keeps the other members' last heartbeat times (cluster time) only in the node's
            // cluster service; the local member sends no heartbeat to itself, so it is shown at the current time.
            ClusterHeartbeatManager heartbeatManager = ((HazelcastInstanceProxy) hazelcastInstance).getOriginal()
                    .node.getClusterService().getClusterHeartbeatManager();
            for (Member member : members) {
                // Date.toString renders the millisecond timestamp in the server's default time
                // zone.
                long lastHeartbeat = member.localMember() ? hazelcastInstance.getCluster().getClusterTime()
                        : heartbeatManager.getLastHeartbeatTime(member);
                dumpMap.put("heartbeats", member.getInetSocketAddress().toString() + "=" + new Date(lastHeartbeat));
            }
        }
    }
}
