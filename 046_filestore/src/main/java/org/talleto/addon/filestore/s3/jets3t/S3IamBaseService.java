/*
 * Bucket-bound wrapper of the same shape as the Google one, but over a jets3t RestS3Service and S3
 * objects. The bucket name is fixed at construction and passed to every client call. exists is
 * typed to the wider StorageObject, as the interface declares.
 */
package org.talleto.addon.filestore.s3.jets3t;

import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;

public class S3IamBaseService implements ObjectSotrageService<S3Object> {

    private String bucketName;

    private final RestS3Service s3Service;

    public S3IamBaseService(String bucketName, RestS3Service signatureProvider) {
        this.bucketName = bucketName;
        this.s3Service = signatureProvider;
    }

    @Override
    public StorageObject exists(String key) throws ServiceException {
        return s3Service.getObjectDetails(bucketName, key);
    }

    /**
     * The object's key and bucket are overwritten before the put, so the key argument wins over
     * any key already set.
     */
    @Override
    public S3Object add(String key, S3Object object) throws ServiceException {
        object.setKey(key);
        object.setBucketName(bucketName);
        return s3Service.putObject(bucketName, object);
    }

    @Override
    public void delete(String key) throws ServiceException {
        s3Service.deleteObject(bucketName, key);
    }

    @Override
    public S3Object get(String key) throws ServiceException {
        return s3Service.getObject(bucketName,key);
    }
}
