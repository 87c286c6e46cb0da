/*
 * Computes the half-open range [lowerBound, upperBound) of indices into the required repositories
 * list that the current node handles. The list is split as evenly as possible among the active
 * cluster members, and the members are sorted by server id so that every node computes the same
 * split. With no servers or a single server, the node takes the whole list.
 */
package org.talleto.addon.replication.core.remote.event;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.addon.HaAddon;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

class CurrentServerIndicesBound {
    int lowerBound;
    int upperBound;

    CurrentServerIndicesBound(HaAddon haAddon, List<String> requiredRepos) {
        List<ArtifactoryServer> allArtifactoryServers = haAddon.getAllArtifactoryServers();
        if (allArtifactoryServers.isEmpty() || allArtifactoryServers.size() == 1) {
            //single server or an empty server list
            this.lowerBound = 0;
            this.upperBound = requiredRepos.size();
            return;
        }
        //If there are 3 servers, and A,B,C positions, and 17 repos, there should be:
        //A - 0-6
        //B - 6-12
        //C - 12-17
        List<String> activeServers = getActiveServersSorted(allArtifactoryServers);
        int nodeIndex = activeServers.indexOf(haAddon.getCurrentMemberServerId());
        int numActiveServers = activeServers.size();
        int size = requiredRepos.size();
        int boundBase = (int) Math.floor((float) size / numActiveServers);
        int serversWithExtraOne = size % numActiveServers;
        // Earlier nodes each take one extra repository until the remainder runs out. With 10 repos
        // and 4 active servers, the base is 2 and the remainder is 2, giving the ranges 0-3, 3-6,
        // 6-8 and 8-10.
        lowerBound = boundBase * nodeIndex + Math.min(nodeIndex, serversWithExtraOne);
        upperBound = lowerBound + boundBase;
        if (nodeIndex < serversWithExtraOne) {
            upperBound++;
        }
    }

    private List<String> getActiveServersSorted(List<ArtifactoryServer> allArtifactoryServers) {
        return allArtifactoryServers.stream().filter(this::isServerActive).map(ArtifactoryServer::getServerId).sorted().collect(
            Collectors.toList());
    }

    private boolean isServerActive(ArtifactoryServer server) {
        // Running, converting and starting servers all count as active, so a node that is still
        // coming up already gets its share.
        return server.getServerState().equals(ArtifactoryServerState.RUNNING) ||
            server.getServerState().equals(ArtifactoryServerState.CONVERTING) ||
            server.getServerState().equals(ArtifactoryServerState.STARTING);
    }
}
