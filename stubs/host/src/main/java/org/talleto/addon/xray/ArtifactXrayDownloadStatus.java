// Stand-in for the server core: whether Xray blocks the download of an artifact, and why.
package org.talleto.addon.xray;

public class ArtifactXrayDownloadStatus {

    public static final ArtifactXrayDownloadStatus VALID = new ArtifactXrayDownloadStatus(false, null);

    private final boolean blocked;
    private final String blockReason;

    public ArtifactXrayDownloadStatus(boolean blocked, String blockReason) {
        this.blocked = blocked;
        this.blockReason = blockReason;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getBlockReason() {
        return blockReason;
    }
}
