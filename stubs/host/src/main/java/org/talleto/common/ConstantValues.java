// Stand-in for the server core: the system settings the code reads by name, with their defaults.
package org.talleto.common;

public enum ConstantValues {
    artifactoryLicenseDir("licenseDir", null),
    aolDedicatedServer("aol.dedicatedServer", "false");

    private final String propertyName;
    private final String defValue;

    ConstantValues(String propertyName, String defValue) {
        this.propertyName = propertyName;
        this.defValue = defValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDefValue() {
        return defValue;
    }
}
