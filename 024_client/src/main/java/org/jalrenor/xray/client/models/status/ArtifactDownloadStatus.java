/*
 * Carries a blocked flag and a reason, which Jackson reads from the blocked and block_reason keys
 * through the field annotations while ignoring other keys. The getters have Download in their
 * names and the setters do not.
 */
package org.jalrenor.xray.client.models.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Whether Xray blocks an artifact's download, and why.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactDownloadStatus extends XrayResponseBase {

    @JsonProperty("blocked")
    private boolean blocked;
    @JsonProperty("block_reason")
    private String blockReason;

    /**
     * Leaves the artifact not blocked, with a null reason, until the setters run.
     */
    public ArtifactDownloadStatus() {
    }

    public ArtifactDownloadStatus(boolean blocked, String blockReason) {
        this.blocked = blocked;
        this.blockReason = blockReason;
    }

    public boolean getDownloadBlocked() {
        return blocked;
    }

    public String getDownloadBlockReason() {
        return blockReason;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }
}
