// Stand-in for the maker's licence library: a multi-platform licence with its signed products.
package org.jalrenor.license.multiplatform;

import java.util.Map;

public interface License {

    Map<String, SignedProduct> getProducts();

    Boolean getValidateOnline();

    int getVersion();
}
