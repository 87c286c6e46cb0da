// Stand-in for the server core: a single node (PRO) or a cluster node (HA).
package org.talleto.addon;

public enum ArtifactoryRunningMode {
    PRO, HA;

    public boolean isHa() {
        return this == HA;
    }
}
