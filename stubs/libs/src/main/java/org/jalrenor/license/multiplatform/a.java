// Stand-in for the maker's licence library: it writes the licence text of one product, which needs the maker's signing key.
package org.jalrenor.license.multiplatform;

import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;

public class a {

    public String a(String licenseKey, Product product) throws LicenseException {
        throw new LicenseException("License cannot be issued for product");
    }
}
