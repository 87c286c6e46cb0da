// Stand-in for the server core: whether a remote repository is a smart remote (synchronising with another server);
// never, here.
package org.talleto.descriptor.repo;

public class ContentSynchronisation {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
