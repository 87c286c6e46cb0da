// Stand-in for the server core: the add-ons that the code asks for by type.
package org.talleto.addon;

public enum AddonType {
    AOL("aol"),
    BUILD("build"),
    BLACKDUCK("blackduck");

    private final String addonName;

    AddonType(String addonName) {
        this.addonName = addonName;
    }

    public String getAddonName() {
        return addonName;
    }
}
