package org.talleto.addon;

import java.io.IOException;
import java.util.Set;

import org.talleto.addon.exception.ArtifactoryLicenseException;

/**
 * Where the installed Artifactory license keys are kept.
 */
interface ArtifactoryLicensePool {

    Set<String> getArtifactoryLicenses();

    String getPartnerLicenses() throws IOException;

    void addArtifactoryLicenses(Set<String> licenseKeys) throws ArtifactoryLicenseException;

    void removeArtifactoryLicenses(Set<String> licenseKeys) throws ArtifactoryLicenseException;

    /**
     * True when the stored keys changed since the last call that answered true.
     */
    boolean hasChange();
}
