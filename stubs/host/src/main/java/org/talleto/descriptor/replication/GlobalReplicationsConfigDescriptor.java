// Stand-in for the server core: the global switch of the central configuration that blocks push or pull replications.
package org.talleto.descriptor.replication;

public class GlobalReplicationsConfigDescriptor implements java.io.Serializable {

    private boolean blockPushReplications;
    private boolean blockPullReplications;

    public boolean isBlockPushReplications() {
        return blockPushReplications;
    }

    public void setBlockPushReplications(boolean blockPushReplications) {
        this.blockPushReplications = blockPushReplications;
    }

    public boolean isBlockPullReplications() {
        return blockPullReplications;
    }

    public void setBlockPullReplications(boolean blockPullReplications) {
        this.blockPullReplications = blockPullReplications;
    }
}
