// Stand-in for the server core: a single node (PRO) or a cluster node (HA).
package org.talleto.addon;

public enum ArtifactoryRunningMode {
    PRO, HA;

    public boolean isHa() {
        return this == HA;
    }

    public boolean isPro() {
        return this == PRO;
    }

    /**
     * No mode of this core is the JCR edition.
     */
    public boolean isJCR() {
        return false;
    }

    /**
     * Nor the hosted (AOL) JCR edition.
     */
    public boolean isJcrAol() {
        return false;
    }
}
