// Stand-in for the server core: the result of checking a licence key that is added or removed.
package org.talleto.addon.license;

public enum AddRemoveLicenseVerificationResult {
    valid("License is valid"),
    invalidKey("License key is invalid"),
    error("License could not be verified: it is not a valid signed license"),
    notForThisVersion("License is not valid for this version"),
    invalidHaKey("License is not valid for a cluster: an Enterprise license is needed"),
    licenseExists("License is already installed"),
    licenseInUse("License is in use by another node"),
    invalidActivationKey("License activation key is invalid"),
    licenseInUseByAnotherServiceId("License is in use by another service"),
    licenseIsBlacklisted("License is blacklisted"),
    licenseDoesNotExist("License does not exist"),
    licenseValidationCommunicationIssue("License could not be validated: the license service cannot be reached");

    private final String message;

    AddRemoveLicenseVerificationResult(String message) {
        this.message = message;
    }

    public boolean isValid() {
        return this == valid;
    }

    public String showMassage() {
        return message;
    }
}
