// Stand-in for the server core: an installed add-on, its state and its properties.
package org.talleto.addon;

import java.util.Properties;

public class AddonInfo implements Comparable<AddonInfo> {

    private final String addonName;
    private final Properties properties;
    private AddonState addonState;

    public AddonInfo(String addonName, AddonState addonState, Properties properties) {
        this.addonName = addonName;
        this.addonState = addonState;
        this.properties = properties;
    }

    public String getAddonName() {
        return addonName;
    }

    public AddonState getAddonState() {
        return addonState;
    }

    public void setAddonState(AddonState addonState) {
        this.addonState = addonState;
    }

    public String getAddonProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    @Override
    public int compareTo(AddonInfo other) {
        return addonName.compareTo(other.addonName);
    }

    @Override
    public String toString() {
        return addonName + " (" + addonState + ")";
    }
}
