// Stand-in for the server core: the licences the server knows.
package org.talleto.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LicensesInfo implements Serializable {

    private List<LicenseInfo> licenses = new ArrayList<>();

    public LicensesInfo() {
    }

    public LicensesInfo(List<LicenseInfo> licenses) {
        this.licenses = licenses;
    }

    public List<LicenseInfo> getLicenses() {
        return licenses;
    }

    public void setLicenses(List<LicenseInfo> licenses) {
        this.licenses = licenses;
    }

    /**
     * The licence of that name (any case); null when there is none.
     */
    public LicenseInfo getLicense(String name) {
        for (LicenseInfo license : licenses) {
            if (license.getName().equalsIgnoreCase(name)) {
                return license;
            }
        }
        return null;
    }
}
