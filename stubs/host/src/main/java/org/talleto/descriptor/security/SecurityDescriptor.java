// Stand-in for the server core: the security part of the central configuration.
package org.talleto.descriptor.security;

import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;

public class SecurityDescriptor {

    private SigningKeysSettings signingKeysSettings;
    private boolean hideUnauthorizedResources;
    private org.talleto.descriptor.security.debian.DebianSettings debianSettings;

    public org.talleto.descriptor.security.debian.DebianSettings getDebianSettings() {
        return debianSettings;
    }

    public void setDebianSettings(org.talleto.descriptor.security.debian.DebianSettings debianSettings) {
        this.debianSettings = debianSettings;
    }

    public SigningKeysSettings getSigningKeysSettings() {
        return signingKeysSettings;
    }

    public void setSigningKeysSettings(SigningKeysSettings signingKeysSettings) {
        this.signingKeysSettings = signingKeysSettings;
    }

    public boolean isHideUnauthorizedResources() {
        return hideUnauthorizedResources;
    }

    public void setHideUnauthorizedResources(boolean hideUnauthorizedResources) {
        this.hideUnauthorizedResources = hideUnauthorizedResources;
    }
}
