/*
 * Google Storage counterpart of the S3 adapter. One bucket is fixed at construction, and each call
 * forwards that bucket and the key to GoogleStorageService; exists returns a GSObject rather than
 * a plain StorageObject. Service errors are not handled here but go to the caller.
 */
package org.talleto.addon.filestore.type.jets3t.gcs;

import org.talleto.addon.filestore.type.jets3t.ObjectStorageService;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;

public class GoogleBaseService implements ObjectStorageService<GSObject> {
    private String bucketName;
    private final GoogleStorageService service;


    public GoogleBaseService(String bucketName, GoogleStorageService signatureProvider) {
        this.bucketName = bucketName;
        this.service = signatureProvider;
    }

    @Override
    public GSObject exists(String key) throws ServiceException{
        return service.getObjectDetails(bucketName, key);
    }

    @Override
    public GSObject add(GSObject object)  throws ServiceException {
        // Sets the bound bucket on the object before the put, overriding any bucket it already
        // carried.
        object.setBucketName(bucketName);
        return service.putObject(bucketName, object);
    }

    @Override
    public void delete(String key) throws ServiceException{
        service.deleteObject(bucketName, key);
    }

    @Override
    public GSObject get(String key) throws ServiceException{
        return service.getObject(bucketName, key);
    }
}
