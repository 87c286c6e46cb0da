// Stand-in for the server core: its default (unlicensed) licences add-on, which records no licence.
package org.talleto.addon.license;

import org.springframework.stereotype.Component;
import org.talleto.repo.RepoPath;

@Component
public class LicensesAddonDefault implements LicensesAddon {

    @Override
    public void setLicensePropsOnPath(RepoPath path, String... licenseNames) {
    }

    @Override
    public boolean setLicensePropsOnPath(RepoPath path, java.util.Set<org.talleto.api.license.LicenseInfo> licenses) {
        return false;
    }

    /**
     * No licences kept.
     */
    @Override
    public org.talleto.api.license.LicensesInfo getArtifactsLicensesInfo() {
        return null;
    }
}
