package com.jalrenor.bintray.pro.client.api.handle;

/**
 * What identifies a licence to the license service: its product id, its hash (which signs the request) and the
 * id of the service that uses it.
 */
public class LicenseDetails {

    private final String productId;
    private final String signature;
    private final String serviceId;

    public LicenseDetails(String productId, String signature, String serviceId) {
        this.productId = productId;
        this.signature = signature;
        this.serviceId = serviceId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSignature() {
        return signature;
    }

    public String getLicenseHash() {
        return signature;
    }

    public String getServiceId() {
        return serviceId;
    }
}
