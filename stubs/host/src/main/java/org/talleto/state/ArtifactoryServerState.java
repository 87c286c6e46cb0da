// Stand-in for the server core: the state of a node in the servers table.
package org.talleto.state;

public enum ArtifactoryServerState {
    STARTING, RUNNING, CONVERTING, STOPPING, OFFLINE
}
