/*
 * Shared helpers for the jets3t-based providers. fillProxyData copies proxy parameters into a
 * Jets3tProperties before a service is built from it, and toHex renders digest bytes as lowercase
 * hex. The two handlers turn a ServiceException from a delete or an existence check into either a
 * result or an IllegalStateException, and both treat HTTP 404 as a normal outcome. The class keeps
 * no state apart from its logger.
 */
package org.talleto.addon.filestore.type.jets3t;

import org.apache.commons.lang.StringUtils;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonS3Methods {

    private static final Logger log = LoggerFactory.getLogger(CommonS3Methods.class);

    /**
     * Each of the four provider parameters is copied only when it is present: the port when it is
     * above 0, and the strings when they are not null. Unset keys keep the library defaults. A
     * host that is non-null but blank is still copied, yet on its own it does not switch off
     * autodetection below.
     */
    public static void fillProxyData(BinaryProviderBase binaryProvider, Jets3tProperties jets3tProperties) {

        int proxyPort = binaryProvider.getIntParam("proxyPort");
        String proxyHost = binaryProvider.getParam("proxyHost");
        String proxyIdentity = binaryProvider.getParam("proxyIdentity");
        String proxyCredential = binaryProvider.getParam("proxyCredential");

        if (proxyPort > 0) {
            jets3tProperties.setProperty("httpclient.proxy-port", proxyPort + "");
        }
        if (proxyHost != null) {
            jets3tProperties.setProperty("httpclient.proxy-host", proxyHost);
        }
        if (proxyIdentity != null) {
            jets3tProperties.setProperty("httpclient.proxy-user", proxyIdentity);
        }
        if (proxyCredential != null) {
            jets3tProperties.setProperty("httpclient.proxy-password", proxyCredential);
        }
        // Proxy autodetection is turned off once any proxy setting is given. A port counts
        // here only when over 0, as above.
        if (proxyPort > 0 || StringUtils.isNotBlank(proxyHost) ||
                StringUtils.isNotBlank(proxyIdentity) || StringUtils.isNotBlank(proxyCredential)) {
            jets3tProperties.setProperty("httpclient.proxy-autodetect", "false");
        }
    }

    /**
     * Masks each byte with 0xFF so negative bytes become 128..255 instead of sign-extended values,
     * then pads single digits with a leading zero. For bytes {-1, 10} this yields "ff" then "0a",
     * giving "ff0a". An empty array gives an empty string.
     */
    public static String toHex(final byte[] buf) {
        StringBuilder result = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            String index = Integer.toHexString(0xFF & b);
            if (index.length() == 1) {
                result.append('0');
            }
            result.append(index);
        }
        return result.toString();
    }

    /**
     * Returns only false. A 404 means the blob was already gone and is reported as not deleted.
     * Any other status is logged and rethrown as IllegalStateException carrying the service error
     * code and message.
     */
    public static boolean handleDeleteServiceException(String sha1, String bucketName, ServiceException se) {
        if (404 == se.getResponseCode()) {
            // Allow 404s on delete to be graceful
            log.debug("Got 404 trying to delete blob '{}' in bucket '{}'", sha1, bucketName);
            return false;
        }
        String message = String
                .format("Failed to delete blob '%s' in s3: %s - %s ", sha1, se.getErrorCode(), se.getErrorMessage());
        log.error(message, se);
        throw new IllegalStateException(message, se);
    }


    /**
     * On 404 the element is recorded as NOT_PRESENT for this provider and the check continues down
     * the chain through next(); its answers land in the same response map that is returned. Other
     * statuses become an IllegalStateException.
     */
    public static BinaryProvidersResponseMap handleExistsServiceException(
            BinaryElementRequest binaryElement, BinaryProviderBase provider, String bucketName,
            ServiceException se) {
        if (404 == se.getResponseCode()) {
            log.debug("Got 404 exception check if the item '{}' bucket '{}'", binaryElement, bucketName);
            binaryElement.response().addResponse(provider.getId(), BinaryElementState.NOT_PRESENT, binaryElement);
            provider.next().exists(binaryElement);
            return binaryElement.response();
        }
        String message = String.format("Failed to check if blob  '%s'  exist in s3: %s - %s ", binaryElement,
                se.getErrorCode(), se.getErrorMessage());
        log.error(message, se);
        throw new IllegalStateException(message, se);
    }


}
