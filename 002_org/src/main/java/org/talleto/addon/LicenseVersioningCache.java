package org.talleto.addon;

import java.util.Map;

import org.talleto.addon.license.LicenseOperationStatus;
import org.jalrenor.license.api.Product;

/**
 * One version of the license cache: the hash and product of each usable key, the active key with its products,
 * and the activation status that built this version.
 */
class LicenseVersioningCache {

    final Map<String, String> licenseHashes;
    final Map<String, Product> validProducts;
    final String activeLicenseKey;
    final Map<String, Product> products;
    final LicenseOperationStatus operationStatus;

    LicenseVersioningCache(Map<String, String> licenseHashes, Map<String, Product> validProducts,
            String activeLicenseKey, Map<String, Product> products, LicenseOperationStatus operationStatus) {
        this.licenseHashes = licenseHashes;
        this.validProducts = validProducts;
        this.activeLicenseKey = activeLicenseKey;
        this.products = products;
        this.operationStatus = operationStatus;
    }
}
