// Stand-in for the maker's licence library: one signed product entry of a multi-platform licence.
package org.jalrenor.license.multiplatform;

import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;

public interface SignedProduct {

    Product parseProduct() throws LicenseException;
}
