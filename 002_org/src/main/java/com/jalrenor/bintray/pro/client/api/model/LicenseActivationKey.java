package com.jalrenor.bintray.pro.client.api.model;

/**
 * The activation key the licence service returns for an attached licence, kept as the bytes it sent.
 */
public class LicenseActivationKey {

    private final byte[] bytes;

    private LicenseActivationKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public static LicenseActivationKey fromBytes(byte[] bytes) {
        return new LicenseActivationKey(bytes.clone());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
