/*
 * Pairs a license key with its loaded product so that candidates can be filtered and sorted by
 * expiry.
 */
package org.talleto.addon;

import org.jalrenor.license.api.Product;

/**
 * A wrapper class that holds Artifactory license and its product
 *
 */
public class LicenseHolder {
    private String licenseKey;
    private Product product;

    public LicenseHolder(String licenseKey, Product product) {
        this.licenseKey = licenseKey;
        this.product = product;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Expiry in epoch milliseconds, used as the sort key in LicenseProvider.getLicenseHolders;
     * needs a non-null product.
     */
    public long getExpiry() {
        return product.getExpires().getTime();
    }
}
