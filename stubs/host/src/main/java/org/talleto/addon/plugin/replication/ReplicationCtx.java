// Stand-in for the server core: what a user plugin action sees of a replication event: its target, and whether to
// skip it.
package org.talleto.addon.plugin.replication;

import org.talleto.addon.replication.ReplicationTargetInfo;

public class ReplicationCtx {

    private final ReplicationTargetInfo targetInfo;
    private boolean skip;

    public ReplicationCtx(ReplicationTargetInfo targetInfo) {
        this.targetInfo = targetInfo;
    }

    public ReplicationTargetInfo getTargetInfo() {
        return targetInfo;
    }

    public boolean isSkip() {
        return skip;
    }

    public void skip() {
        skip = true;
    }
}
