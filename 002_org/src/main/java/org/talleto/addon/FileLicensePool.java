/*
 * Keeps a single license in a file, placed in a directory named by a property or by default in the
 * home etc directory, and serves it through the license pool interface. Reads and writes both pass
 * through LicenseVerifier.normalizeLicense, so the file holds the chunked Base64 form. hasChange
 * polls the file's modification time at most once every two seconds, and a write resets that
 * throttle so the next poll checks at once. Removal is refused.
 */
package org.talleto.addon;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.ArtifactoryLicenseException;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.util.CollectionUtils;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.provider.PackedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileLicensePool implements ArtifactoryLicensePool {
    private static final Logger log = LoggerFactory.getLogger(FileLicensePool.class);

    /**
     * Logger whose name is unpacked at class load; full stack traces go here at debug level, while
     * log gets only a short message.
     */
    private static final Logger debugLog = LoggerFactory.getLogger(new PackedString(new long[]{
            -2282885736995989779L, 6946733004908556756L, -4800287843933353002L, -7679924925354184325L, 93545690530267970L, 3588331122560311221L
    }).toString());

    private LicenseVerifier licenseVerifier = new LicenseVerifier();
    private ArtifactoryHome home;
    private long lastModifiedTime;
    private long lastCheckTime;

    public FileLicensePool(ArtifactoryHome home) {
        this.home = home;
    }

    @Override
    public Set<String> getArtifactoryLicenses() {
        File file = licenseFile();
        if (file.exists()) {
            try {
                String rawLicense = FileUtils.readFileToString(file, "UTF-8");
                String value = licenseVerifier.normalizeLicense(rawLicense);
                return Sets.newHashSet(value);
            } catch (IOException e) {
                debugLog.debug("", e);
                log.error("Unable to read license file", e.getMessage());
            }
        }
        return Sets.newHashSet();
    }

    @Override
    public String getPartnerLicenses() throws IOException {
        File file = partnerLicenseFile();
        return FileUtils.readFileToString(file, "UTF-8");
    }

    @Override
    public void addArtifactoryLicenses(Set<String> licenses) throws ArtifactoryLicenseException {
        File licensesFile = licenseFile();
        if (CollectionUtils.notNullOrEmpty(licenses)) {
            String firstLicense = licenses.iterator().next();
            try {
                String value = licenseVerifier.normalizeLicense(firstLicense);
                FileUtils.writeStringToFile(licensesFile, value, "UTF-8");
                // Zeroing lastCheckTime lifts the throttle, so the next hasChange reads the new
                // modification time.
                lastCheckTime = 0;
            } catch (IOException e) {
                debugLog.debug("", e);
                log.error("Unable to write license into: '{}'", licensesFile.getAbsolutePath());
                throw new ArtifactoryLicenseException(e);
            }
        }
    }

    @Override
    public void removeArtifactoryLicenses(Set<String> licensesToRemove) {
        throw new UnsupportedOperationException("Remove license from Artifactory Pro environment is forbidden");
    }

    @Override
    public boolean hasChange() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCheckTime > 2000) {
            long lastModified = licenseFile().lastModified();
            boolean changed = lastModified != lastModifiedTime;
            if (changed) {
                lastModifiedTime = lastModified;
            }
            this.lastCheckTime = currentTime;
            return changed;
        }
        return false;
    }

    /**
     * A null or empty directory property falls back to the etc directory.
     */
    private File licenseFile() {
        String dirName = home.getArtifactoryProperties().
                getProperty(ConstantValues.artifactoryLicenseDir);
        if (StringUtils.isEmpty(dirName)) {
            dirName = home.getEtcDir().getAbsolutePath();
        }
        return new File(dirName, "artifactory.lic");
    }

    private File partnerLicenseFile() {

        // Reads the property through the static get() rather than the home field, and a blank
        // value falls back to the main license file.
        String partnerLicenseFile = ArtifactoryHome.get().getArtifactoryProperties().getProperty("artifactory.vmware.license", null);
        return StringUtils.isBlank(partnerLicenseFile) ? licenseFile() : new File(partnerLicenseFile);
    }
}
