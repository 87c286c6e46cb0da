/*
 * Minimal bucket-scoped storage contract over jets3t objects: callers address blobs by key only,
 * and each implementation binds the bucket. Signed download URLs are optional. The default
 * getDownloadSignedUrl throws one shared UnsupportedOperationException instance, and neither
 * S3IamBaseService nor GoogleBaseService overrides it.
 */
package org.talleto.addon.filestore.type.jets3t;

import java.io.UnsupportedEncodingException;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

public interface ObjectStorageService<T extends StorageObject> {

    UnsupportedOperationException SIGNED_URL_UNSUPPORTED_OPERATION_EXCEPTION =
            new UnsupportedOperationException("Getting signed url is not supported in this binary provider.");

    String requestSignatureVersion = "AWS4-HMAC-SHA256";

    String requestSignatureVersionForRedirect = "AWS2";


    StorageObject exists(String key) throws ServiceException;

    T add(T object) throws ServiceException;

    void delete(String key) throws ServiceException;

    T get(String key) throws ServiceException;

    default String getDownloadSignedUrl(String key, String artifactName) throws UnsupportedEncodingException {
        throw SIGNED_URL_UNSUPPORTED_OPERATION_EXCEPTION;
    }

}
