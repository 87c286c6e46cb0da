/*
 * Key-based operations on one bucket, typed by the jets3t object class a backend stores; exists
 * returns the base StorageObject rather than T.
 */
package org.talleto.addon.filestore.s3.jets3t;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

public interface ObjectSotrageService<T extends StorageObject> {
    String requestSignatureVersion = "AWS4-HMAC-SHA256";
    StorageObject exists(String key) throws ServiceException;
    T add(String key, T object) throws ServiceException;
    void delete(String key) throws ServiceException;
    T get(String key) throws ServiceException;


}
