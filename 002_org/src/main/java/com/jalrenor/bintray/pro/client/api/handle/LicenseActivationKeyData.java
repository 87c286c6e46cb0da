/*
 * A plain mutable bean for the fields of an activation key; values go in through the setters and
 * come back unchanged through the getters, with no checks or conversion.
 */
package com.jalrenor.bintray.pro.client.api.handle;

/**
 * The content of an activation key: whom it was given to and when it was made and runs out (epoch millis).
 */
public class LicenseActivationKeyData {

    private String serviceId;
    private String signature;
    private String productId;
    /**
     * Both longs default to 0 until set, so a key read without them looks as if it was created,
     * and runs out, at the epoch itself.
     */
    private long dateCreated;
    private long activationExpiry;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getActivationExpiry() {
        return activationExpiry;
    }

    public void setActivationExpiry(long activationExpiry) {
        this.activationExpiry = activationExpiry;
    }
}
