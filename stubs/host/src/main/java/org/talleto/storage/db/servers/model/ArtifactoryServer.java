// Stand-in for the server core: one node of the servers table.
package org.talleto.storage.db.servers.model;

import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.state.ArtifactoryServerState;

public class ArtifactoryServer {

    private final String serverId;
    private final String contextUrl;
    private final String artifactoryVersion;
    private ArtifactoryServerRole serverRole;
    private final ArtifactoryRunningMode artifactoryRunningMode;
    private ArtifactoryServerState serverState;
    private String licenseKeyHash;
    private long lastHeartbeat;
    private int membershipPort;

    public ArtifactoryServer(String serverId, String contextUrl, String artifactoryVersion,
            ArtifactoryServerRole serverRole, ArtifactoryRunningMode artifactoryRunningMode,
            ArtifactoryServerState serverState, String licenseKeyHash) {
        this.serverId = serverId;
        this.contextUrl = contextUrl;
        this.artifactoryVersion = artifactoryVersion;
        this.serverRole = serverRole;
        this.artifactoryRunningMode = artifactoryRunningMode;
        this.serverState = serverState;
        this.licenseKeyHash = licenseKeyHash;
    }

    public String getServerId() {
        return serverId;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    public String getArtifactoryVersion() {
        return artifactoryVersion;
    }

    public ArtifactoryServerRole getServerRole() {
        return serverRole;
    }

    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        return artifactoryRunningMode;
    }

    public ArtifactoryServerState getServerState() {
        return serverState;
    }

    public String getLicenseKeyHash() {
        return licenseKeyHash;
    }

    void setLicenseKeyHash(String licenseKeyHash, long heartbeat) {
        this.licenseKeyHash = licenseKeyHash;
        this.lastHeartbeat = heartbeat;
    }

    public long getLastHeartbeat() {
        return lastHeartbeat;
    }

    void setServerRole(ArtifactoryServerRole serverRole) {
        this.serverRole = serverRole;
    }

    /**
     * The port the node's cluster membership listens on (0 when unknown).
     */
    public int getMembershipPort() {
        return membershipPort;
    }

    void setMembershipPort(int membershipPort) {
        this.membershipPort = membershipPort;
    }
}
