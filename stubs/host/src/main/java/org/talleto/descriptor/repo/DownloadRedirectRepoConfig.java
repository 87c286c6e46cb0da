// Stand-in for the server core: whether downloads from a repository are redirected to the binary store.
package org.talleto.descriptor.repo;

public class DownloadRedirectRepoConfig {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
