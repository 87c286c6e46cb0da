package com.jalrenor.bintray.pro.client.api.handle;

/**
 * An activation key as the license service sends it: the key data in Base64 and its PGP signature in Base64.
 */
public class SignedLicenseActivationKey {

    private String data;
    private String signature;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
