// Stand-in for the server core: the licences add-on (the licences of stored packages, kept as properties).
package org.talleto.addon.license;

import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface LicensesAddon extends Addon {

    void setLicensePropsOnPath(RepoPath path, String... licenseNames);

    void setLicensePropsOnPath(RepoPath path, java.util.Set<org.talleto.api.license.LicenseInfo> licenses);

    /**
     * The licences the server knows; null when it keeps none.
     */
    org.talleto.api.license.LicensesInfo getArtifactsLicensesInfo();

    /**
     * Reads the licences again (another node changed them).
     */
    default void reloadLicensesCache() {
    }

    /**
     * The licences of the modules in the repositories, of that status.
     */
    default java.util.List<org.talleto.api.license.ModuleLicenseModel> findLicensesInRepos(
            java.util.Set<String> repoKeys, LicenseStatus status) {
        return java.util.Collections.emptyList();
    }
}
