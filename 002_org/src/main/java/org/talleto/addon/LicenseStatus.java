package org.talleto.addon;

/**
 * The outcome of loading one license key for activation.
 */
enum LicenseStatus {
    ok("Successfully load License"),
    notExist("Fail to load license. Reason: License file does not exist"),
    notValid("Fail to load license. Reason: License found but it is invalid");

    private final String message;

    LicenseStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
