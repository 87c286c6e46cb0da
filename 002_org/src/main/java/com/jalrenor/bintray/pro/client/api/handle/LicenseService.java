/*
 * Declares the three licence operations a caller reaches through ApiHandle.license(), which
 * returns a LicenseActivator working over the handle's client.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.pro.client.api.license.InvalidLicenseException;
import com.jalrenor.bintray.pro.client.api.license.LicenseActivationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;

import java.io.IOException;

/**
 * Attaches licences to this service at the license service and checks the activation keys it returns.
 */
public interface LicenseService {

    /**
     * InvalidLicenseException is for details that lack a part the service needs, so it is raised
     * before any request is sent.
     */
    LicenseActivationKey attach(LicenseDetails licenseDetails) throws LicenseActivationException, InvalidLicenseException;

    ActivationKeyValidationResult validateKey(LicenseActivationKey activationKey, LicenseDetails licenseDetails)
            throws InvalidLicenseException;

    /**
     * Reading the date from the key's bytes can fail, so IOException is declared.
     */
    long getKeyCreationDate(LicenseActivationKey activationKey) throws IOException;
}
