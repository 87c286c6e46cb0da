/*
 * Binds one bucket to a jets3t RestS3Service. Each ObjectStorageService call passes that bucket
 * and the given key straight to the matching service call, and any ServiceException propagates to
 * the caller.
 */
package org.talleto.addon.filestore.type.jets3t;

import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;

public class S3IamBaseService implements ObjectStorageService<S3Object> {

    private String bucketName;
    private final RestS3Service s3Service;

    public S3IamBaseService(String bucketName, RestS3Service s3Service) {
        this.bucketName = bucketName;
        this.s3Service = s3Service;
    }

    @Override
    public StorageObject exists(String key) throws ServiceException{
        return s3Service.getObjectDetails(bucketName, key);
    }

    @Override
    public S3Object add(S3Object object)  throws ServiceException{
        // The object is stamped with the bound bucket before upload, so callers need not set it
        // themselves.
        object.setBucketName(bucketName);
        return s3Service.putObject(bucketName, object);
    }

    @Override
    public void delete(String key) throws ServiceException {
        s3Service.deleteObject(bucketName, key);
    }

    @Override
    public S3Object get(String key) throws ServiceException{
        return s3Service.getObject(bucketName, key);
    }
}
