// Stand-in for the server core: this node's place in a cluster.
package org.talleto.common;

public class HaNodeProperties {

    private final boolean primary;

    public HaNodeProperties(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }
}
