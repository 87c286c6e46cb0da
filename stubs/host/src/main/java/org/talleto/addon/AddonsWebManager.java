// Stand-in for the server core: the add-on manager as the web UI calls it.
package org.talleto.addon;

public interface AddonsWebManager {

    String getLicenseRequiredMessage(String licensePageUrl);

    void onNoInstalledLicense(boolean invertLogic, NoInstalledLicenseAction action);

    String getFooterMessage(boolean isHaMode);

    FooterMessage getLicenseFooterMessage();
}
