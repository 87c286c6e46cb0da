// Stand-in for the server core: the result of checking whether a licence may be activated on this node.
package org.talleto.addon.license;

public enum VerificationResult {
    valid("Valid"),
    invalidKey("License key is invalid or expired"),
    error("License could not be verified"),
    noLicense("No license installed"),
    duplicateServerIds("Another node has the same server id"),
    converting("Another node is converting"),
    notSameVersion("The primary node runs another version"),
    runningModeConflict("Running mode conflicts with the other nodes"),
    duplicateLicense("Another node uses the same license"),
    haConfiguredNotHaLicense("Cluster is configured but the license is not a cluster license");

    private final String message;

    VerificationResult(String message) {
        this.message = message;
    }

    /**
     * The first result that is not valid, or valid when all are.
     */
    public static VerificationResult and(VerificationResult... results) {
        for (VerificationResult result : results) {
            if (!result.isValid()) {
                return result;
            }
        }
        return valid;
    }

    public boolean isValid() {
        return this == valid;
    }

    public String showMassage() {
        return message;
    }
}
