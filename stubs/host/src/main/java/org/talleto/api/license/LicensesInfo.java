// Stand-in for the server core: the licences the server knows.
package org.talleto.api.license;

import java.util.List;

public class LicensesInfo {

    private final List<LicenseInfo> licenses;

    public LicensesInfo(List<LicenseInfo> licenses) {
        this.licenses = licenses;
    }

    public List<LicenseInfo> getLicenses() {
        return licenses;
    }
}
