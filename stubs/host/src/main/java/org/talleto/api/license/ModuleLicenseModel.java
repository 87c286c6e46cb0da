// Stand-in for the server core: a licence of a stored module (the licence set on it, the one found in it).
package org.talleto.api.license;

import org.talleto.repo.RepoPath;

public class ModuleLicenseModel {

    private LicenseInfo license;
    private LicenseInfo extractedLicense;
    private boolean neutral;
    private RepoPath repoPath;

    public LicenseInfo getLicense() {
        return license;
    }

    public void setLicense(LicenseInfo license) {
        this.license = license;
    }

    public LicenseInfo getExtractedLicense() {
        return extractedLicense;
    }

    public void setExtractedLicense(LicenseInfo extractedLicense) {
        this.extractedLicense = extractedLicense;
    }

    public boolean isNeutral() {
        return neutral;
    }

    public void setNeutral(boolean neutral) {
        this.neutral = neutral;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }
}
