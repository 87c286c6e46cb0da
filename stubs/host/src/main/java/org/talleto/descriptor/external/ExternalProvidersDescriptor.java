// Stand-in for the server core: the external providers section of the central configuration (the Code Center settings).
package org.talleto.descriptor.external;

public class ExternalProvidersDescriptor {

    private BlackDuckSettingsDescriptor blackDuckSettingsDescriptor;

    public BlackDuckSettingsDescriptor getBlackDuckSettingsDescriptor() {
        return blackDuckSettingsDescriptor;
    }

    public void setBlackDuckSettingsDescriptor(BlackDuckSettingsDescriptor blackDuckSettingsDescriptor) {
        this.blackDuckSettingsDescriptor = blackDuckSettingsDescriptor;
    }
}
