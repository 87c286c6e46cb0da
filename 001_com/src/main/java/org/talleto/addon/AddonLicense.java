/*
 * Holds a license key, its id and the product map parsed from it. Equality and hashing cover all
 * three fields. getVersionInfo summarizes the "artifactory" product entry as its type and expiry.
 */
package org.talleto.addon;

import java.util.Map;
import java.util.Objects;

import org.jalrenor.license.api.Product;

class AddonLicense {

    private String licenseKey;
    private String licenseId;
    private Map<String, Product> products;

    AddonLicense(String licenseKey, String licenseId, Map<String, Product> products) {
        this.licenseKey = licenseKey;
        this.licenseId = licenseId;
        this.products = products;
    }

    String getLicenseKey() {
        return licenseKey;
    }

    Map<String, Product> getProducts() {
        return products;
    }

    /**
     * Returns null both when the map is null and when it has no "artifactory" entry.
     */
    Product getArtifactoryProduct() {
        return products != null ? products.get("artifactory") : null;
    }

    public String getLicenseId() {
        return licenseId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if ((o == null) || (getClass() != o.getClass())) { return false; }
        AddonLicense that = (AddonLicense) o;
        return Objects.equals(licenseKey, that.licenseKey) &&
                Objects.equals(licenseId, that.licenseId) &&
                Objects.equals(products, that.products);
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseKey, licenseId, products);
    }

    /**
     * For a product of type T whose expiry getTime() returns 1000, the result is "T:1000". When
     * there is no artifactory product, the result is the empty string.
     */
    public String getVersionInfo() {
        Product artifactoryProduct = getArtifactoryProduct();
        if (artifactoryProduct != null) {
            return artifactoryProduct.getType() + ":" + artifactoryProduct.getExpires().getTime();
        }
        return "";
    }
}
