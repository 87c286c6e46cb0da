/*
 * Binds a jets3t Google Storage client to one bucket, so callers address objects by key alone.
 * Each method passes its call on to the matching client call, using the bucket name fixed at
 * construction.
 */
package org.talleto.addon.filestore.s3.jets3t;

import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;

public class GoogleBaseService implements ObjectSotrageService<GSObject> {

    private String bucketName;

    private final GoogleStorageService service;

    public GoogleBaseService(String bucketName, GoogleStorageService signatureProvider) {
        this.bucketName = bucketName;
        this.service = signatureProvider;
    }

    @Override
    public GSObject exists(String key) throws ServiceException {
        return service.getObjectDetails(bucketName, key);
    }

    /**
     * Key and bucket are written onto the caller's own object before the put, replacing any it
     * carried, so the object passed in is changed.
     */
    @Override
    public GSObject add(String key, GSObject object) throws ServiceException {
        object.setKey(key);
        object.setBucketName(bucketName);
        return service.putObject(bucketName, object);
    }

    @Override
    public void delete(String key) throws ServiceException {
        service.deleteObject(bucketName, key);
    }

    @Override
    public GSObject get(String key) throws ServiceException {
        return service.getObject(bucketName, key);
    }
}
