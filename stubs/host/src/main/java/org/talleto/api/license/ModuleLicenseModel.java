// Stand-in for the server core: a licence of a stored module (the licence set on it, the one found in it).
package org.talleto.api.license;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.talleto.repo.RepoPath;

public class ModuleLicenseModel implements Serializable {

    private String id;
    private LicenseInfo license = LicenseInfo.createNotFound();
    private LicenseInfo extractedLicense = LicenseInfo.createNotSearched();
    private boolean neutral;
    private RepoPath repoPath;
    private String md5;
    private String sha1;
    private Set<String> scopes = new HashSet<>();

    public ModuleLicenseModel() {
    }

    public ModuleLicenseModel(LicenseInfo license, String id, RepoPath repoPath) {
        this.license = license;
        this.id = id;
        this.repoPath = repoPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public String getScopeNames() {
        return String.join(", ", new java.util.TreeSet<>(scopes));
    }

    public boolean isNotFound() {
        return license.isNotFound();
    }

    /**
     * A licence was found in the module, another than the one set on it.
     */
    public boolean isOverridable() {
        return extractedLicense.isFound() && !extractedLicense.equals(license);
    }

    /**
     * A licence found that differs from the one set, or an unknown licence set or found.
     */
    public boolean hasConflicts() {
        return isOverridable() || license.isUnknown() || extractedLicense.isUnknown();
    }
}
