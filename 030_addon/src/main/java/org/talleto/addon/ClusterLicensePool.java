/*
 * Keeps the license keys of a clustered installation in one text file under the etc directory,
 * with keys separated by blank lines. Reading splits the file and normalizes each key. Writing
 * joins the whole set, overwrites the file and then tells the configuration manager that the file
 * changed. Every call to getArtifactoryLicenses first folds a legacy single-key file into the
 * cluster file and deletes that file after a successful write. hasChange polls the file's
 * modification time at most once every two seconds, tracked in plain instance fields.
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
import org.talleto.addon.exception.LicenseOperationException;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.config.FileEventType;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.util.ObfuscatedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Artifactory licenses for a cluster environment on a shared file
 */
class ClusterLicensePool implements ArtifactoryLicensePool {

    private final static Logger log = LoggerFactory.getLogger(ClusterLicensePool.class);
    private static final Logger debugLog = LoggerFactory.getLogger(
            new ObfuscatedString(new long[] {-6046020335964706941L, 2223853621255318354L, 8821327821828888963L,
                    3511114692732015662L, -8669979547833890958L, -8124233581591868275L})
                    .toString());

    /**
     * Used only to normalize keys, both in formatKeys and when merging the legacy file.
     */
    private LicenseManager licenseManager = new LicenseManager();
    private ArtifactoryHome home;
    /**
     * Last modification time seen by hasChange; it starts at 0, so the first poll reports a change
     * whenever the file exists.
     */
    private long lastModified;
    /**
     * Time of the last poll; starting at 0 makes the first hasChange call always poll.
     */
    private long lastCheck;

    public ClusterLicensePool(ArtifactoryHome artifactoryHome) {
        home = artifactoryHome;
    }

    @Override
    public Set<String> getArtifactoryLicenses() {
        // The merge runs first so that a key still in the legacy file is part of the returned set.
        mergeOldLicenseFile();
        try {
            return readLicenses();
        } catch (IOException e) {
            log.error("Unable to load licenses file.", e.getMessage());
            log.error("Unable to load licenses file.", e);
        }
        // A read failure yields an empty mutable set rather than an exception, so callers see no
        // licenses.
        return Sets.newHashSet();
    }

    @Override
    public String getPartnerLicenses() throws IOException {
        // The cluster pool has no partner licenses; LicenseProvider.loadPartnerLicense treats this
        // null as notExist.
        return null;
    }

    @Override
    public void addArtifactoryLicenses(Set<String> licenseKeys) throws LicenseOperationException {
        try {
            // Read, merge, write: stored keys plus the newly formatted ones, with duplicates
            // collapsing in the set and blank inputs dropped by formatKeys. A read failure aborts
            // before anything is written.
            Set<String> readLicenseKeys = readLicenses();
            readLicenseKeys.addAll(formatKeys(licenseKeys));
            writeLicenses(readLicenseKeys);
        } catch (IOException e) {
            log.error("Unable to write licenses into: '{}'", getClusterLicenseFile().getAbsolutePath());
            throw new LicenseOperationException(e);
        }
    }

    @Override
    public void removeArtifactoryLicenses(Set<String> licenseKeys) throws LicenseOperationException {
        // Stored keys are in formatted form and removeAll compares them with the raw arguments, so
        // keys must be passed already formatted to be removed.
        Set<String> readLicenseKeys = getArtifactoryLicenses();
        readLicenseKeys.removeAll(licenseKeys);

        try {
            writeLicenses(readLicenseKeys);
        } catch (IOException e) {
            log.error("Unable to write into: '{}'", getClusterLicenseFile().getAbsolutePath());
            throw new LicenseOperationException(e);
        }
    }

    @Override
    public boolean hasChange() {
        long now = System.currentTimeMillis();
        // Within 2000 ms of the last poll this returns false even if the file changed; the change
        // is reported by a later call instead.
        if (now - lastCheck > 2000) {
            long newLastModified = getClusterLicenseFile().lastModified();
            boolean isChanged = newLastModified != lastModified;
            if (isChanged) {
                lastModified = newLastModified;
            }
            lastCheck = now;
            return isChanged;
        }
        return false;
    }

    private Set<String> readLicenses() throws IOException {
        File licensesFile = getClusterLicenseFile();

        if (licensesFile.exists()) {
            String keysAsFileContent = FileUtils.readFileToString(licensesFile, "UTF-8");
            // Two or more consecutive \n, or two or more consecutive \r\n, separate keys, while
            // single line breaks stay inside a key. For example, "A\n\nB" gives ["A", "B"], which
            // matches the "\n\n" joiner used by writeLicenses. Blank pieces are dropped later in
            // formatKeys.
            String[] keys = keysAsFileContent.split("\\n{2,}|(?:\\r\\n){2,}");

            if (keys.length > 0) {
                Set<String> stringSet = new HashSet<>();
                Collections.addAll(stringSet, keys);
                return formatKeys(stringSet);
            }
        }
        return Sets.newHashSet();
    }

    private void mergeOldLicenseFile() {
        File oldLicenseFile = getLegacyLicenseFile();
        // Load license from old location, if not migrated
        debugLog.trace("Merging old license file");
        // If reading or writing fails, the legacy file is left in place, so the next call retries
        // the merge; deletion happens only after a successful write.
        if (oldLicenseFile.exists()) {
            debugLog.trace("old license file exists");
            try {
                String oldLicense = FileUtils.readFileToString(oldLicenseFile, "UTF-8");
                // The legacy file holds a single key, so its whole content is formatted as one
                // key.
                String formattedKey = licenseManager.formatLicenseKey(oldLicense);
                Set<String> readLicenseKeys = readLicenses();
                readLicenseKeys.add(formattedKey);
                writeLicenses(readLicenseKeys);
            } catch (Exception e) {
                debugLog.trace("Unable to merge old license");
                return;
            }
            try {
                FileUtils.deleteQuietly(oldLicenseFile);
            } catch (Exception e) {
                debugLog.trace("Unable to delete old license");
            }
        }
    }

    private void writeLicenses(Set<String> licenseKey) throws IOException {
        String join = StringUtils.join(licenseKey, "\n\n");
        File clusterLicenseFile = getClusterLicenseFile();
        // Existence is checked before the write so that the event is CREATE for the first write
        // and MODIFY after that.
        boolean fileExists = clusterLicenseFile.exists();
        FileUtils.writeStringToFile(clusterLicenseFile, join, "UTF-8");
        try {
            // A failed notification is logged and swallowed; the file has already been written and
            // the method does not throw for it.
            ContextHelper.get().getConfigurationManager().forceFileChanged(clusterLicenseFile, null,
                    fileExists ? FileEventType.MODIFY : FileEventType.CREATE);
        } catch (Exception e) {
            debugLog.debug("Failed to propagate public gpg change", e);
            log.warn("Failed to propagate public gpg change");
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

    private Set<String> formatKeys(Set<String> keys) {
        // Blank keys are filtered out before formatting, and collecting into a new set merges keys
        // that format to the same text.
        return keys.stream().filter(StringUtils::isNotBlank)
                .map(key -> licenseManager.formatLicenseKey(key))
                .collect(Collectors.toSet());
    }
}
