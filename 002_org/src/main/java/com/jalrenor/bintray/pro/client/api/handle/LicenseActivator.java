/*
 * Activates a license against a remote licensing API and checks the signed activation keys it
 * returns. attach validates the caller's details, posts an ATTACH model as JSON, and maps any call
 * failure to a typed LicenseActivationException. A successful response goes to processResponse,
 * which reads the key and runs it back through validateKey. validateKey fetches the server's
 * public GPG key, parses the outer signed JSON, and verifies the PGP signature over the
 * still-encoded data string. It then decodes that data to compare the service, signature and
 * product IDs and to test the validity window.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.client.api.BintrayCallException;
import com.jalrenor.bintray.client.api.ObjectMapperHelper;
import com.jalrenor.bintray.pro.client.api.ApiClient;
import com.jalrenor.bintray.pro.client.api.license.InvalidLicenseException;
import com.jalrenor.bintray.pro.client.api.license.LicenseActivationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.AttachDetachLicenseModel;
import com.jalrenor.bintray.pro.client.api.model.AttachDetachLicenseModel.LicenseActivationStatus;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;
import com.jalrenor.bintray.pro.client.api.signature.PgpSignatureVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LicenseActivator implements LicenseService {

    private static final Logger logger = LoggerFactory.getLogger(LicenseActivator.class);

    /**
     * Obtained from ObjectMapperHelper in the constructor. It serializes the attach request and
     * parses both JSON layers of an activation key.
     */
    private ObjectMapper mapper;
    private ApiClient apiClient;

    public LicenseActivator(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.mapper = ObjectMapperHelper.get();
    }

    /**
     * Returns a key only when the server answers 200 or 201 and the key passes validateKey. A null
     * key comes back when the response has no entity or content, or when reading it fails. Every
     * other outcome ends in a LicenseActivationException, or an InvalidLicenseException for bad
     * details.
     */
    @Override
    public LicenseActivationKey attach(LicenseDetails ld) throws LicenseActivationException, InvalidLicenseException {
        // Runs before any network call, so incomplete details fail with InvalidLicenseException
        // instead of reaching the server.
        validateDetails(ld);
        AttachDetachLicenseModel model = buildModel(ld, LicenseActivationStatus.ATTACH);
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(mapper.writeValueAsBytes(model));
            HttpResponse response = null;
            try {
                // Posts the serialized model with no extra parameters. A BintrayCallException
                // raised by the client is translated by its status code below.
                response = apiClient.post("/api/v1/product_license/activation", null, bais);
                // A null response also fails here, because isSuccessful requires a non-null
                // response with status 200 or 201.
                if (!isSuccessful(response)) {
                    throw new LicenseActivationException("Failed to activate license",
                            LicenseActivationException.ErrorType.error);
                }
                return processResponse(ld, response);
            } catch (BintrayCallException e) {
                int statusCode = e.getStatusCode();
                String statusReason = e.getReason();
                String statusMessage = e.getMessage();
                logger.debug("Unable to attach license. Status: {}, reason: {}", statusCode, statusReason);
                logger.debug("Unable to attach license. Status: {}, message: {}", statusCode, statusMessage);
                // throwForStatus throws for every status, so this branch never falls through. The
                // throw at the end of the method exists only because Java requires every path to
                // return or throw.
                throwForStatus(statusCode, statusReason);
            } finally {
                // Consuming the entity releases the response body even when the status check threw
                // or processResponse already read it.
                if (response != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                }
                IOUtils.closeQuietly(bais);
            }
        } catch (IOException e) {
            // Serialization failures of the model arrive here, with the exception's message
            // appended to the text.
            throw new LicenseActivationException(
                    "Failed activating license. " + e.getMessage(),
                    LicenseActivationException.ErrorType.error);
        } finally {
            IOUtils.closeQuietly(bais);
        }
        throw new LicenseActivationException("Failed activating license",
                LicenseActivationException.ErrorType.error);
    }

    /**
     * Bad key content never throws here. A missing public key, unparsable JSON, missing fields,
     * and any check result that is not valid all collapse to invalidKey. expiredValidKey is
     * returned only for a key that passed every check but is outside its window. Invalid
     * LicenseDetails still throw.
     */
    @Override
    public ActivationKeyValidationResult validateKey(LicenseActivationKey k, LicenseDetails ld)
            throws InvalidLicenseException {
        validateDetails(ld);

        // Fetched on every call, so each validation makes a network request. A failed fetch yields
        // null, and the key is then treated as invalid.
        String publicKey = fetchPublicKey();
        if (StringUtils.isBlank(publicKey)) {
            logger.debug("Public key is missing");
            return ActivationKeyValidationResult.invalidKey;
        }

        // Parse the json data
        SignedLicenseActivationKey key = null;
        byte[] keyData = k.getBytes();
        try {
            key = mapper.readValue(keyData, SignedLicenseActivationKey.class);
        } catch (IOException e) {
            logger.debug("Unable to parse activation key. {}", e.getMessage());
            return ActivationKeyValidationResult.invalidKey;
        }
        // Without both the signature and the data field the key cannot be verified, so it is
        // rejected before any decoding.
        if (key == null || key.getSignature() == null || key.getData() == null) {
            logger.debug("Activation key content is missing");
            return ActivationKeyValidationResult.invalidKey;
        }

        // Decode the encoded part of the key
        byte[] decoded = Base64.decodeBase64(key.getData());
        try {
            // The base64 data field decodes to a second JSON document holding the service ID,
            // signature, product ID, creation date and activation expiry.
            LicenseActivationKeyData keyContent = mapper.readValue(decoded, LicenseActivationKeyData.class);
            ActivationKeyValidationResult result = checkKeyDetails(keyContent, key, ld, publicKey);
            if (!result.isValid()) {
                return ActivationKeyValidationResult.invalidKey;
            }
            // Expiry is tested only after the signature and ID checks, so it is reported only for
            // a key that is otherwise genuine.
            if (isKeyExpired(keyContent)) {
                return ActivationKeyValidationResult.expiredValidKey;
            }
            return ActivationKeyValidationResult.validKey;
        } catch (IOException e) {
            logger.debug("Failed validating key. {}", e.getMessage());
            return ActivationKeyValidationResult.invalidKey;
        }
    }

    /**
     * Parses the same two layers as validateKey but checks no signature or IDs. It returns the
     * creation timestamp, or -1 when the outer key or the decoded content parses to null. Parse
     * errors propagate as IOException.
     */
    @Override
    public long getKeyCreationDate(LicenseActivationKey activationKey) throws IOException {
        byte[] keyData = activationKey.getBytes();
        // Parse the json data
        SignedLicenseActivationKey key =
                mapper.readValue(keyData, SignedLicenseActivationKey.class);
        if (key != null) {
            // Decode the encoded part
            byte[] decoded = Base64.decodeBase64(key.getData());
            LicenseActivationKeyData keyContent = mapper.readValue(decoded, LicenseActivationKeyData.class);
            if (keyContent != null) {
                return keyContent.getDateCreated();
            }
        }
        return -1;
    }

    /**
     * Copies the signature, service ID and product ID of the details, plus the requested status,
     * into the request body.
     */
    private AttachDetachLicenseModel buildModel(LicenseDetails ld, LicenseActivationStatus status) throws LicenseActivationException {
        return new AttachDetachLicenseModel(ld.getSignature(), ld.getServiceId(), ld.getProductId(), status);
    }

    /**
     * Checks run in this order, so the message names the first problem found: null details, then a
     * blank product ID, then signature, then service ID.
     */
    private void validateDetails(LicenseDetails ld) throws InvalidLicenseException {
        if (ld == null) {
            throw new InvalidLicenseException("No license details were provided");
        }
        if (StringUtils.isBlank(ld.getProductId())) {
            throw new InvalidLicenseException("Product ID is missing.");
        }
        if (StringUtils.isBlank(ld.getSignature())) {
            throw new InvalidLicenseException("License signature is missing.");
        }
        if (StringUtils.isBlank(ld.getServiceId())) {
            throw new InvalidLicenseException("Service ID is missing.");
        }
    }

    /**
     * Throws the appropriate exception for the supplied HTTP status code
     *
     * @param statusCode Supplied status code in response
     * @param reason     reason received from server
     * @throws LicenseActivationException
     */
    private void throwForStatus(int statusCode, String reason) throws LicenseActivationException {
        // Every branch throws. For example, 409 becomes licenseInUse. An unlisted code such as 500
        // carries the server's reason, or a generic message when the reason is null.
        switch (statusCode) {
            case (403):
                throw new LicenseActivationException("License is blacklisted.",
                        LicenseActivationException.ErrorType.licenseIsBlacklisted);
            case (404):
                throw new LicenseActivationException("License not found.",
                        LicenseActivationException.ErrorType.licenseNotExists);
            case (409):
                throw new LicenseActivationException("License is already used by another service.",
                        LicenseActivationException.ErrorType.licenseInUse);
            case (412):
                throw new LicenseActivationException("License activation request is invalid.",
                        LicenseActivationException.ErrorType.error);
            case (503):
                throw new LicenseActivationException("Service unavailable",
                        LicenseActivationException.ErrorType.serviceUnavailable);
            default:
                throw new LicenseActivationException(reason != null ? reason : "License cannot be activated",
                        LicenseActivationException.ErrorType.error);
        }
    }

    /**
     * Returns a key in binary format or null if the response content is empty
     *
     * @param details  The license details the key must match
     * @param response The message to process
     * @throws LicenseActivationException
     * @throws InvalidLicenseException
     */
    private LicenseActivationKey processResponse(LicenseDetails details,
                                                 HttpResponse response) throws LicenseActivationException, InvalidLicenseException {
        // A null return comes from a missing entity, missing content, or a read failure, and
        // attach passes that null on to its caller.
        InputStream isPosition = null;
        try {
            logger.debug("Attempting to process the response data");
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            isPosition = entity.getContent();
            if (isPosition == null) {
                return null;
            }
            LicenseActivationKey key = LicenseActivationKey.fromBytes(IOUtils.toByteArray(isPosition));
            logger.debug("Attempting to validate the response data");
            // Checks the freshly received key against the same details it was requested for. Any
            // result that is not valid becomes a LicenseActivationException rather than a null
            // return.
            if (!validateKey(key, details).isValid()) {
                throw new LicenseActivationException("Activation key is invalid.",
                        LicenseActivationException.ErrorType.error);
            }
            return key;
        } catch (IOException e) {
            logger.debug("Unable to process the activation key", e.getMessage());
            logger.debug("Unable to process the activation key", e);
            return null;
        } finally {
            // Closes the content stream whether the key was returned, rejected or unreadable.
            IOUtils.closeQuietly(isPosition);
        }
    }

    /**
     * Encapsulates the process of checking the activation key details
     */
    private ActivationKeyValidationResult checkKeyDetails(LicenseActivationKeyData keyContent,
                                                          SignedLicenseActivationKey key, LicenseDetails ld, String publicKey) {
        // Verify the content is signed by Bintray
        if (!verifySignature(key, publicKey)) {
            logger.debug("Activation key signature does not matches it's data");
            // A signature mismatch is the only outcome reported separately; every ID mismatch
            // below is reported as invalidKey.
            return ActivationKeyValidationResult.signatureMismatch;
        }
        // Verify the service's id match
        if (!keyContent.getServiceId().equals(ld.getServiceId())) {
            logger.debug("Service id does not match.");
            return ActivationKeyValidationResult.invalidKey;
        }
        // Verify the signature match
        if (!keyContent.getSignature().equals(ld.getSignature())) {
            logger.debug("Activation key signature does not match");
            return ActivationKeyValidationResult.invalidKey;
        }
        if (!keyContent.getProductId().equals(ld.getProductId())) {
            logger.debug("Activation key product id does not match");
            return ActivationKeyValidationResult.invalidKey;
        }

        return ActivationKeyValidationResult.validKey;
    }

    /**
     * Check whether the activation key is outside its validity window.
     */
    private boolean isKeyExpired(LicenseActivationKeyData keyContent) {
        if (isOutsideValidityWindow(keyContent)) {
            logger.debug("Activation key is expired.");
            return true;
        }
        return false;
    }

    /**
     * The signature field is base64 of the PGP signature text. The data is verified in its
     * still-base64 form, so the signature covers the encoded string, not the decoded JSON.
     */
    private boolean verifySignature(SignedLicenseActivationKey key, String publicKey) {
        byte[] bs = Base64.decodeBase64(key.getSignature());
        String signature = new String(bs);
        String data = key.getData();
        return PgpSignatureVerifier.verify(publicKey, signature, new StringInputStream(data));
    }

    /**
     * Widens the window on each side by 1000 * 60 * 90 = 5,400,000 ms, that is 90 minutes.
     * Example: a key created at T and expiring at T plus one day counts as outside when now is at
     * or before T minus 90 minutes, or at or after T plus one day plus 90 minutes. Hitting a
     * threshold exactly counts as outside.
     */
    private boolean isOutsideValidityWindow(LicenseActivationKeyData keyContent) {
        long now = System.currentTimeMillis();
        logger.debug("Current time is: {}, created date is: {}, expiration date is: {}",
                new Object[]{now, keyContent.getDateCreated(), keyContent.getActivationExpiry()});
        long lowThreshold = keyContent.getDateCreated() - (1000 * 60 * 90);
        long highThreshold = keyContent.getActivationExpiry() + (1000 * 60 * 90);
        return (lowThreshold >= now) ||
                (now >= highThreshold)
                ;
    }

    /**
     * @param response The response to check
     * @return True if the supplied response has successful status
     */
    private boolean isSuccessful(HttpResponse response) {
        // Only 200 and 201 count, so any other code, such as 204, returns false.
        if (response != null &&
                (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
                        response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)) {
            return true;
        }
        return false;
    }

    /**
     * Fetches Bintray's public key. Returns null if unable
     */
    private String fetchPublicKey() {
        InputStream is = null;
        try {
            // Reads the key from a fixed path on the API. A BintrayCallException is logged and an
            // IOException is ignored, and both cases fall through to the null return.
            HttpResponse response = apiClient.get("/users/bintray/keys/gpg/public.key", null);
            if (isSuccessful(response)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    is = entity.getContent();
                    return IOUtils.toString(is);
                }
            }
        } catch (BintrayCallException e) {
            logger.debug("Unable to read Bintray's public key");
        } catch (IOException e) {
            // No extra handling
        } finally {
            // is stays null when the status or entity check fails, and closeQuietly accepts null.
            IOUtils.closeQuietly(is);
        }
        return null;
    }
}
