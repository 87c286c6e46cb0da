/*
 * Supplies the LicenseKeyService used for license activation and validation.
 */
package com.jalrenor.bintray.pro.client.api.handle;

public interface HandleProvider {
    LicenseKeyService getHandle();
}
