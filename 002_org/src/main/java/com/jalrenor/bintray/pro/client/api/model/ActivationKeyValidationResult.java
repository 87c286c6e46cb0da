/*
 * Lists the possible outcomes of checking an activation key; isValid holds only for validKey, and
 * isValidIgnoreExpiration holds only for expiredValidKey.
 */
package com.jalrenor.bintray.pro.client.api.model;

public enum ActivationKeyValidationResult {
    validKey, expiredValidKey, signatureMismatch, invalidKey;

    public boolean isValid() {
        return this == validKey;
    }

    public boolean isValidIgnoreExpiration() {
        return this == expiredValidKey;
    }
}
