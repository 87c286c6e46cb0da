/*
 * Stores a single license key in an "artifactory.lic" file, in a directory taken from the
 * artifactory properties or otherwise the etc directory. Reading returns that one key normalized,
 * or an empty set when the file is missing or unreadable. Adding overwrites the file with one key
 * from the given set, and removing always throws. Partner license text comes from a separately
 * configured path, falling back to the same license file. hasChange polls the file's modification
 * time at most every two seconds, like the cluster pool.
 */
package org.talleto.addon;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.LicenseOperationException;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.util.CollectionUtils;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.util.ObfuscatedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Artifactory licenses for Artifactory Pro environment
 */
class StandaloneLicensePool implements ArtifactoryLicensePool {

    private final static Logger log = LoggerFactory.getLogger(StandaloneLicensePool.class);
    private static final Logger debugLog = LoggerFactory.getLogger(
            new ObfuscatedString(new long[] {-2282885736995989779L, 6946733004908556756L, -4800287843933353002L,
                    -7679924925354184325L, 93545690530267970L, 3588331122560311221L})
                    .toString());

    private LicenseManager licenseManager = new LicenseManager();
    private ArtifactoryHome home;
    private long lastModified;
    private long lastCheck;

    public StandaloneLicensePool(ArtifactoryHome artifactoryHome) {
        home = artifactoryHome;
    }

    @Override
    public Set<String> getArtifactoryLicenses() {
        File licFile = getLicenseFile();
        if (licFile.exists()) {
            try {
                String oldLicense = FileUtils.readFileToString(licFile, "UTF-8");
                // The whole file content is treated as one key.
                String formattedKey = licenseManager.formatLicenseKey(oldLicense);
                return Sets.newHashSet(formattedKey);
            } catch (IOException e) {
                debugLog.debug("", e);
                log.error("Unable to read license file", e.getMessage());
            }
        }
        return Sets.newHashSet();
    }

    @Override
    public String getPartnerLicenses() throws IOException {
        File file = getPartnerLicenseFile();
        // Commons IO throws an IOException for a missing file; LicenseProvider.loadPartnerLicense
        // catches it and reports notValid.
        return FileUtils.readFileToString(file, "UTF-8");

    }

    @Override
    public void addArtifactoryLicenses(Set<String> licenseKey) throws LicenseOperationException {
        File licFile = getLicenseFile();
        if (CollectionUtils.notNullOrEmpty(licenseKey)) {
            // Only one element is written, and with several keys the one chosen depends on the
            // set's iteration order; a null or empty set writes nothing and does not throw.
            String newKey = licenseKey.iterator().next();
            try {
                FileUtils.writeStringToFile(licFile, licenseManager.formatLicenseKey(newKey), "UTF-8");
            } catch (IOException e) {
                debugLog.debug("", e);
                log.error("Unable to write license into: '{}'", licFile.getAbsolutePath());
                throw new LicenseOperationException(e);
            }
        }
    }

    @Override
    public void removeArtifactoryLicenses(Set<String> licenseKey) {
        // This unchecked exception reaches callers such as LicenseProvider.removeLicenses instead
        // of a LicenseOperationException.
        throw new UnsupportedOperationException("Remove license from Artifactory Pro environment is forbidden");
    }

    @Override
    public boolean hasChange() {
        long now = System.currentTimeMillis();
        // Same throttle as the cluster pool: within 2000 ms of the last poll the result is false.
        if (now - lastCheck > 2000) {
            long newLastModified = getLicenseFile().lastModified();
            boolean isChanged = newLastModified != lastModified;
            if (isChanged) {
                lastModified = newLastModified;
            }
            lastCheck = now;
            return isChanged;
        }
        return false;
    }

    private File getLicenseFile() {
        String licenseDir = home.getArtifactoryProperties().getProperty(ConstantValues.artifactoryLicenseDir);
        // isEmpty rather than isBlank, so a whitespace-only property value is still used as the
        // directory.
        if (StringUtils.isEmpty(licenseDir)) {
            licenseDir = home.getEtcDir().getAbsolutePath();
        }
        File licenseFile = new File(licenseDir, "artifactory.lic");
        return licenseFile;
    }

    private File getPartnerLicenseFile() {
        String partnerLicenseLocation =
                ArtifactoryHome.get().getArtifactoryProperties().getProperty("artifactory.vmware.license", null);
        // With no partner path configured, the regular license file is read as partner text.
        return StringUtils.isBlank(partnerLicenseLocation) ? getLicenseFile() : new File(partnerLicenseLocation);
    }
}
