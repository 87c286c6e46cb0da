/*
 * Declares name-keyed add, get, delete and existence-check operations over a JetS3t storage object
 * type, each able to throw ServiceException.
 */
package org.talleto.addon.filestore.type.jets3t;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

public interface ObjectSotrageService<T extends StorageObject> {

    StorageObject exists(String name) throws ServiceException;

    T add(String name, T base) throws ServiceException;

    void delete (String name) throws ServiceException;

    T get(String name) throws ServiceException;

    /**
     * Holds the AWS Signature Version 4 algorithm identifier and is shared by every implementation
     * of this interface.
     */
    public static final String requestSignatureVersion = "AWS4-HMAC-SHA256";
}
