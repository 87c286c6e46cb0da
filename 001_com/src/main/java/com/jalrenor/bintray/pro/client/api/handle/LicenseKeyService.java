package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.pro.client.api.exception.ActivationKeyValidationException;
import com.jalrenor.bintray.pro.client.api.license.LicenseActivationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;

import java.io.IOException;

/**
 * Operations on license activation keys. Activation and validation both need the caller's
 * ApiCredentials. getExpiration works from the key alone and can throw IOException, so reading the
 * expiration can fail even after validation succeeded.
 */
public interface LicenseKeyService {
    /**
     * Tries to activate a product using the given credentials.
     *
     * @param apiCredentials The Bintray API Credentials
     * @return an ActivationKey instance
     * @throws LicenseActivationException Generic license activation error
     * @throws ActivationKeyValidationException Activation Key validation error
     */
    LicenseActivationKey activate(final ApiCredentials apiCredentials)
            throws LicenseActivationException, ActivationKeyValidationException;

    /**
     * Validates an Activation key
     *
     * @param apiCredentials The Bintray API Credentials
     * @param activationKey The activation key
     * @throws ActivationKeyValidationException Activation Key validation error
     */
    ActivationKeyValidationResult validate(final LicenseActivationKey activationKey,
                                           final ApiCredentials apiCredentials)
            throws ActivationKeyValidationException;

    /**
     * Extract the Expiration date
     *
     * @return Expiration Date
     */
    long getExpiration(final LicenseActivationKey licenseActivationKey)
            throws IOException;

}
