/*
 * Keeps a set of license strings in one cluster license file under the home's etc directory, with
 * entries separated by blank lines. Reads go through loadLicenses, which splits the file text and
 * normalizes each non-blank entry with the verifier. Writes join the set back together and tell
 * the configuration manager that the file changed. getArtifactoryLicenses first folds a legacy
 * single-license file into the cluster file. hasChange polls the file's modification time at most
 * once every two seconds, and writeLicenses resets that poll clock.
 */
package org.talleto.addon;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.ArtifactoryLicenseException;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.config.FileEventType;
import org.jalrenor.license.api.LicenseVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LicenseFileStore implements ArtifactoryLicensePool {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseFileStore.class);

    private static final Logger debugLog =
            LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{-6046020335964706941L,
                    2223853621255318354L, 8821327821828888963L, 3511114692732015662L, -8669979547833890958L,
                    -8124233581591868275L}).toString());
    private LicenseVerifier licenseEncoder = new LicenseVerifier();
    private ArtifactoryHome home;
    /**
     * Modification time last reported by hasChange; it starts at zero, so the first poll reports a
     * change whenever the file exists.
     */
    private long lastModifiedSeen;
    /**
     * Wall-clock time of the last poll; zero makes the next hasChange read the file.
     */
    private long lastCheckTime;

    public LicenseFileStore(ArtifactoryHome home) {
        this.home = home;
    }

    @Override
    public Set<String> getArtifactoryLicenses() {
        // The legacy file is merged before reading, so its license shows up in this call's result.
        mergeOldLicenseFile();
        try {
            return loadLicenses();
        } catch (IOException e) {
            LOG.error("Unable to load licenses file.", e.getMessage());
            LOG.error("Unable to load licenses file.", e);
        }
        // A read failure yields an empty set; callers such as removeArtifactoryLicenses modify the
        // returned set.
        return Sets.newHashSet();
    }

    @Override
    public String getPartnerLicenses() throws IOException {
        return null;
    }

    @Override
    public void addArtifactoryLicenses(Set<String> licenses) throws ArtifactoryLicenseException {
        try {
            // Read, merge and rewrite the whole file; incoming licenses are normalized first, so
            // one that is already stored in normalized form is not duplicated.
            Set<String> currentLicenses = loadLicenses();
            Set<String> newLicenseList = decodeLicenses(licenses);
            currentLicenses.addAll(newLicenseList);
            writeLicenses(currentLicenses);
        } catch (IOException e) {
            LOG.error("Unable to write licenses into: '{}'", getClusterLicenseFile().getAbsolutePath());
            throw new ArtifactoryLicenseException(e);
        }
    }

    @Override
    public void removeArtifactoryLicenses(Set<String> licenses) throws ArtifactoryLicenseException {
        Set<String> currentLicenses = getArtifactoryLicenses();
        // Licenses to remove are not normalized, so they must equal the stored normalized text to
        // be removed.
        currentLicenses.removeAll(licenses);
        try {
            writeLicenses(currentLicenses);
        } catch (IOException e) {
            LOG.error("Unable to write into: '{}'", getClusterLicenseFile().getAbsolutePath());
            throw new ArtifactoryLicenseException(e);
        }
    }

    @Override
    public boolean hasChange() {
        long time = System.currentTimeMillis();
        // Example: with lastCheckTime at zero the first call polls; a call 1500 ms later returns
        // false without looking at the file, and a change made in between is reported by the first
        // call after the 2000 ms window.
        if (time - lastCheckTime > 2000L) {
            long lastModified = getClusterLicenseFile().lastModified();
            boolean hasChanged = lastModified != lastModifiedSeen;
            if (hasChanged) {
                lastModifiedSeen = lastModified;
            }
            lastCheckTime = time;
            return hasChanged;
        }
        return false;
    }

    private Set<String> loadLicenses() throws IOException {
        File licenseFile = getClusterLicenseFile();
        if (licenseFile.exists()) {
            String licenses = FileUtils.readFileToString(licenseFile, "UTF-8");
            // Splits on runs of two or more LF, or two or more CRLF pairs; "A\n\nB" gives A and B,
            // while a single newline stays inside an entry.
            String[] licenseList = licenses.split("\\n{2,}|(?:\\r\\n){2,}");
            // A file made only of separators splits to an empty array and falls through to an
            // empty set; blank pieces are dropped later by decodeLicenses.
            if (licenseList.length > 0) {
                HashSet<String> items = new HashSet<>();
                Collections.addAll(items, licenseList);
                return decodeLicenses(items);
            }
        }
        return Sets.newHashSet();
    }

    private void mergeOldLicenseFile() {
        File oldLicenseFile = getLegacyLicenseFile();
        debugLog.trace("Merging old license file");
        if (oldLicenseFile.exists()) {
            debugLog.trace("old license file exists");
            try {
                String oldLicense = FileUtils.readFileToString(oldLicenseFile, "UTF-8");
                // Normalized so that it matches the form of entries read back from the cluster
                // file.
                oldLicense = licenseEncoder.normalizeLicense(oldLicense);
                Set<String> licenses = loadLicenses();
                licenses.add(oldLicense);
                writeLicenses(licenses);
            } catch (Exception e) {
                debugLog.trace("Unable to merge old license");
                // Returning here skips deletion, so the legacy file stays and the merge is tried
                // again on the next read.
                return;
            }
            try {
                // Reached only after the merged set was written.
                FileUtils.deleteQuietly(oldLicenseFile);
            } catch (Exception e) {
                debugLog.trace("Unable to delete old license");
            }
        }
    }

    private void writeLicenses(Set<String> licenses) throws IOException {
        // The blank-line separator is what loadLicenses splits on; an empty set writes an empty
        // file.
        String licenseText = StringUtils.join(licenses, "\n\n");
        File clusterLicenseFile = getClusterLicenseFile();
        // Checked before writing so that the event reports CREATE for a new file and MODIFY
        // otherwise.
        boolean exists = clusterLicenseFile.exists();
        FileUtils.writeStringToFile(clusterLicenseFile, licenseText, "UTF-8");

        try {
            ContextHelper.get().getConfigurationManager().forceFileChanged(clusterLicenseFile, null, exists ?
                    FileEventType.MODIFY : FileEventType.CREATE);
            // Forces the next hasChange to poll at once; this is skipped if propagation throws.
            lastCheckTime = 0;
        } catch (Exception e) {
            debugLog.debug("Failed to propagate public gpg change", e);
            LOG.warn("Failed to propagate public gpg change");
        }

    }

    private File getClusterLicenseFile() {
        File etcDir = home.getEtcDir();
        return new File(etcDir, "artifactory.cluster.license");
    }

    private File getLegacyLicenseFile() {
        File etcDir = home.getEtcDir();
        return new File(etcDir, "artifactory.lic");
    }

    private Set<String> decodeLicenses(Set<String> licenses) {
        // Produces a new set, so two inputs that normalize to the same text become one entry.
        return licenses.stream().filter(StringUtils::isNotBlank)
                .map(
                        l -> licenseEncoder.normalizeLicense(l)
                ).collect(Collectors.toSet());
    }
}
