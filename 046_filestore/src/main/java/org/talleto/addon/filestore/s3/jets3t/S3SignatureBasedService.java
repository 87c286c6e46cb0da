/*
 * Performs object operations on one bucket through pre-signed URLs. A RestS3Service that holds the
 * credentials only signs each request with AWS4-HMAC-SHA256 for the given region, and a second
 * client built without credentials sends it. Every URL expires five minutes after it is made. The
 * bucket is looked up once in the constructor, which fails with a RuntimeException if that lookup
 * throws.
 */
package org.talleto.addon.filestore.s3.jets3t;

import java.util.Calendar;
import java.util.Date;

import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

public class S3SignatureBasedService implements ObjectSotrageService<S3Object> {

    private final RestS3Service runtimeS3Service;
    private final S3Bucket bucket;
    private RestS3Service signatureProvider;
    private String region;
    private AWSCredentials awsCredentials;

    public S3SignatureBasedService(String bucketName, String region, RestS3Service signatureProvider, AWSCredentials awsCredentials) {
        this.region = region;
        this.awsCredentials = awsCredentials;
        // This client has no credentials, so each request carries its authorization in the signed
        // URL.
        runtimeS3Service = new RestS3Service(null);
        this.signatureProvider = signatureProvider;
        try {
            bucket = signatureProvider.getBucket(bucketName);
        } catch (S3ServiceException e) {
            throw new RuntimeException("Failed to init Signature based s3 service.", e);
        }
    }

    /**
     * The expiry moment is now plus five minutes; callers divide its milliseconds by 1000 because
     * the signer takes seconds since the epoch.
     */
    private Date getTime(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 5);
        return cal.getTime();
    }

    @Override
    public S3Object exists(String key) throws ServiceException {
        Date expiryDate = getTime();
        String signedPutUrl =
                signatureProvider.createSignedUrlUsingSignatureVersion("AWS4-HMAC-SHA256",region,"HEAD", bucket.getName(),
                        key, "", null, expiryDate.getTime() / 1000, false, false, false);
        // HEAD fetches only the object's metadata, with no body.
        return runtimeS3Service.getObjectDetailsWithSignedUrl(signedPutUrl);
    }

    @Override
    public S3Object add(String key, S3Object object) throws ServiceException {
        Date expiryDate = getTime();
        // The URL is signed for the object's own key and metadata map, and addSmallStream sets
        // that key equal to the key argument.
        String signedPutUrl =
                signatureProvider.createSignedUrlUsingSignatureVersion("AWS4-HMAC-SHA256",region,"PUT", bucket.getName(),
                        object.getKey(), "", object.getMetadataMap(), expiryDate.getTime() / 1000, false, false, false);
        return runtimeS3Service.putObjectWithSignedUrl(signedPutUrl, object);
    }

    @Override
    public void delete(String key) throws ServiceException {
        Date expiryDate = getTime();
        String signedPutUrl =
                signatureProvider.createSignedUrlUsingSignatureVersion("AWS4-HMAC-SHA256",region,"DELETE", bucket.getName(),
                        key, "", null, expiryDate.getTime() / 1000,
                        false, false, false);
        runtimeS3Service.deleteObjectWithSignedUrl(signedPutUrl);
    }

    @Override
    public S3Object get(String key) throws ServiceException {
        Date expiryDate = getTime();
        String signedPutUrl =
                signatureProvider.createSignedUrlUsingSignatureVersion("AWS4-HMAC-SHA256",region,"GET", bucket.getName(),
                        key, "", null, expiryDate.getTime() / 1000, false, false, false);
        // The caller reads the returned object's data stream.
        return runtimeS3Service.getObjectWithSignedUrl(signedPutUrl);
    }

}
