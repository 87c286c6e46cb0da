// Stand-in for the server core: what happened to each key in one add, remove or activate operation.
package org.talleto.addon.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LicenseOperationStatus {

    private final Map<String, VerificationResult> licenseActivationResult = new HashMap<>();
    private final Map<String, AddRemoveLicenseVerificationResult> addRemoveLicenseVerificationResult = new HashMap<>();
    private Exception exception;

    public void putLicenseActivationStatus(String licenseKey, VerificationResult result) {
        licenseActivationResult.put(licenseKey, result);
    }

    public Map<String, VerificationResult> getLicenseActivationResult() {
        return licenseActivationResult;
    }

    public void putLicenseAddRemoveStatus(String licenseKey, AddRemoveLicenseVerificationResult result) {
        addRemoveLicenseVerificationResult.put(licenseKey, result);
    }

    public Map<String, AddRemoveLicenseVerificationResult> getAddRemoveLicenseVerificationResult() {
        return addRemoveLicenseVerificationResult;
    }

    public boolean hasValidLicenses() {
        return !getValidLicenses().isEmpty();
    }

    /**
     * The keys whose add or remove check was valid.
     */
    public Set<String> getValidLicenses() {
        return addRemoveLicenseVerificationResult.entrySet().stream().filter(e -> e.getValue().isValid())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /**
     * Takes over the other status's results, and its exception where it has one.
     */
    public void merge(LicenseOperationStatus other) {
        if (other == null) {
            return;
        }
        licenseActivationResult.putAll(other.licenseActivationResult);
        addRemoveLicenseVerificationResult.putAll(other.addRemoveLicenseVerificationResult);
        if (other.exception != null) {
            exception = other.exception;
        }
    }
}
