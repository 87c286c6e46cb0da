// Stand-in for the server core: the Xray part of the central configuration.
package org.talleto.descriptor.repo;

public class XrayDescriptor {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
