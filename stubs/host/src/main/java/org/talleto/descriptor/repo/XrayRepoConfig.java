// Stand-in for the server core: a repository's Xray settings (blocking on, the lowest severity that blocks a download,
// whether unscanned artifacts are blocked).
package org.talleto.descriptor.repo;

import java.util.Objects;

public class XrayRepoConfig {

    private boolean enabled;
    private String minimumBlockedSeverity;
    private boolean blockUnscannedArtifacts;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMinimumBlockedSeverity() {
        return minimumBlockedSeverity;
    }

    public void setMinimumBlockedSeverity(String minimumBlockedSeverity) {
        this.minimumBlockedSeverity = minimumBlockedSeverity;
    }

    public boolean isBlockUnscannedArtifacts() {
        return blockUnscannedArtifacts;
    }

    public void setBlockUnscannedArtifacts(boolean blockUnscannedArtifacts) {
        this.blockUnscannedArtifacts = blockUnscannedArtifacts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XrayRepoConfig)) {
            return false;
        }
        XrayRepoConfig that = (XrayRepoConfig) o;
        return enabled == that.enabled && blockUnscannedArtifacts == that.blockUnscannedArtifacts
                && Objects.equals(minimumBlockedSeverity, that.minimumBlockedSeverity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, minimumBlockedSeverity, blockUnscannedArtifacts);
    }
}
