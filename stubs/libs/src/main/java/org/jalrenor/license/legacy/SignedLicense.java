// Stand-in for the maker's licence library: the content of a licence in the legacy format.
package org.jalrenor.license.legacy;

import java.util.Date;

import org.jalrenor.license.api.Product;

public interface SignedLicense {

    String getId();

    String getOwner();

    Product.Type getType();

    Date getValidFrom();

    Date getExpires();
}
