/*
 * Mutable holder for one license activation change: a signature, a service id, a product id and an
 * attach-or-detach flag. The constructor sets all four values and setters can replace them later,
 * with no checks on null or content.
 */
package com.jalrenor.bintray.pro.client.api.model;

/**
 * Model for attach and detach of licenses to bintray.
 */
public class AttachDetachLicenseModel {
    private String signature;
    private String serviceId;
    private String productId;
    private LicenseActivationStatus activationStatus;

    /**
     * The direction of the change this model carries, one of exactly two values.
     */
    public enum LicenseActivationStatus {
        ATTACH,
        DETACH
    }

    /**
     * Stores all four arguments as given; nothing is validated, so any field may be null.
     */
    public AttachDetachLicenseModel(String signature, String serviceId, String productId,
                                    LicenseActivationStatus activationStatus) {
        this.signature = signature;
        this.serviceId = serviceId;
        this.productId = productId;
        this.activationStatus = activationStatus;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public LicenseActivationStatus getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(LicenseActivationStatus activationStatus) {
        this.activationStatus = activationStatus;
    }
}
