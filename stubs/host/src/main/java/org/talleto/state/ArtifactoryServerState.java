// Stand-in for the server core: the state of a node in the servers table.
package org.talleto.state;

public enum ArtifactoryServerState {
    STARTING, RUNNING, CONVERTING, STOPPING, OFFLINE;

    /**
     * The name as shown to users, e.g. "Running".
     */
    public String getPrettyName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
