/*
 * Performs S3 object operations (head, put, delete, get) through pre-signed URLs and builds
 * time-limited download links. A separate signing service builds each URL with an expiry counted
 * from now. Two REST services built without credentials then send the request using only that URL,
 * so authorization rests entirely on the signature. Download links come from CloudFront when all
 * three CloudFront settings are supplied at construction, and otherwise from an S3 signed GET;
 * both force an attachment filename through response-content-disposition. Two expiry settings are
 * kept apart: one for this class's own operations and one for links handed out.
 */
package org.talleto.addon.filestore.type.jets3t.s3;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.type.jets3t.ObjectStorageService;
import org.talleto.environment.BinaryStoreProperties;
import org.jets3t.service.CloudFrontService;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.EncryptionUtil;
import org.jalrenor.security.util.BCProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a Service class that uses pre-signed URLs. Allows limiting of signatures' valid time
 */
public class S3SignatureBasedService implements ObjectStorageService<S3Object> {

    private static final Logger log = LoggerFactory.getLogger(S3SignatureBasedService.class);

    static {
        // Runs once at class load, before any instance exists, so it has already run by the time a
        // constructor converts a CloudFront key.
        BCProviderFactory.getProvider();
    }

    /**
     * Sends the signed put, get and delete requests; it is built with null credentials, so it
     * depends entirely on each URL's signature.
     */
    private RestS3Service runtimeS3Service;
    /**
     * The only service here that holds credentials; it is used solely to build signed URLs, never
     * to send requests.
     */
    private RestS3Service signatureProvider;
    /**
     * A second service without credentials, used only for the signed HEAD request in exists.
     */
    private RestS3Service existenceS3Service;

    private String bucketName;
    private String region;
    private boolean httpsOnly;
    /**
     * Lifetime in seconds of URLs for this class's own operations; download links use
     * signedUrlExpirySeconds instead.
     */
    private int signatureExpirySeconds;
    private int signedUrlExpirySeconds;
    private boolean useCloudFront;
    private String keyPairId;
    /**
     * Set only when CloudFront is configured; holds the DER bytes passed to
     * CloudFrontService.signUrl.
     */
    private byte[] derPrivateKey;
    private String distributionDomain;

    // CTORs
    S3SignatureBasedService(String bucketName, String region, RestS3Service signatureProvider, boolean httpsOnly,
            Jets3tProperties jets3tProperties, int signatureExpirySeconds, int signedUrlExpirySeconds,
            String cloudFrontDomainName, String cloudFrontKeyPairId, String cloudFrontPrivateKey) {
        this.bucketName = bucketName;
        this.region = region;
        runtimeS3Service = new RestS3Service(null, null, null, jets3tProperties);
        existenceS3Service = new RestS3Service(null, null, null, jets3tProperties);
        this.signatureProvider = signatureProvider;
        this.httpsOnly = httpsOnly;
        this.signatureExpirySeconds = signatureExpirySeconds;
        this.signedUrlExpirySeconds = signedUrlExpirySeconds;
        // Runs last and throws on partial CloudFront settings, so a half-configured instance never
        // leaves the constructor.
        initCloudFront(cloudFrontDomainName, cloudFrontKeyPairId, cloudFrontPrivateKey);
    }

    /**
     * Initialize CloudFront if the configuration is valid. If properties are not provided, skip.
     */
    private void initCloudFront(String cloudFrontDomainName, String cloudFrontKeyPairId,
            String cloudFrontPrivateKey) {
        // CloudFront is all-or-nothing: if any one of the three values is non-blank, all three
        // must be, or assertParam throws naming the missing key. If all three are blank the block
        // is skipped and useCloudFront stays false.
        if (StringUtils.isNotBlank(cloudFrontDomainName) || StringUtils.isNotBlank(cloudFrontKeyPairId) ||
                StringUtils.isNotBlank(cloudFrontPrivateKey)) {
            assertParam(cloudFrontKeyPairId,
                    BinaryStoreProperties.Key.binaryProviderS3CloudFrontKeyPairId.getProviderKey());
            assertParam(cloudFrontDomainName,
                    BinaryStoreProperties.Key.binaryProviderS3CloudFrontDomainName.getProviderKey());
            assertParam(cloudFrontPrivateKey,
                    BinaryStoreProperties.Key.binaryProviderS3CloudFrontPrivateKey.getProviderKey());

            // The ID or account of the Amazon CloudFront key pair associated with your trusted signer
            this.keyPairId = cloudFrontKeyPairId;

            // The distribution's domain name
            this.distributionDomain = cloudFrontDomainName;

            // The DER format of your private key file.
            convertPrivateKeyToDer(cloudFrontPrivateKey);

            // Set only after the key converted successfully, so getDownloadSignedUrl never chooses
            // CloudFront with a null key.
            useCloudFront = true;
        }
    }

    /**
     * Get the private key and convert to DER format, which is the required format accepted by the
     * {@link CloudFrontService#signUrl(String, String, byte[], String)} method.
     */
    private void convertPrivateKeyToDer(String cloudFrontPrivateKey) {
        // The PEM text is wrapped in a UTF-8 stream because the converter reads from a stream; a
        // read failure becomes an unchecked exception and aborts construction.
        try (InputStream privateKeyStream = IOUtils.toInputStream(cloudFrontPrivateKey, "UTF-8")) {
            this.derPrivateKey = EncryptionUtil.convertRsaPemToDer(privateKeyStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read CloudFront private key", e);
        }
    }

    private void assertParam(String fieldValue, String fieldName) {
        // Blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(fieldValue)) {
            throw new RuntimeException(
                    "Cannot initialize CloudFront without '" + fieldName + "'. Please provide it in binarystore.xml");
        }
    }

    // Calculate expiration time
    private Date getTime(int signatureExpirySeconds) {
        Calendar cal = Calendar.getInstance();
        // Adds to the current local time; for example 300 gives a moment five minutes ahead.
        // Callers divide getTime() by 1000 because the signer takes epoch seconds.
        cal.add(Calendar.SECOND, signatureExpirySeconds);
        return cal.getTime();
    }

    @Override
    public S3Object exists(String fileId) throws ServiceException {
        Date expiryDate = getTime(signatureExpirySeconds);
        // Signed with SigV4 for HEAD, so only the object's details come back and its content is
        // not downloaded.
        String signedHeadUrl = signatureProvider.createSignedUrlUsingSignatureVersion(
                "AWS4-HMAC-SHA256", region, "HEAD", bucketName, fileId, "", null,
                expiryDate.getTime() / 1000, false, httpsOnly, false);
        return existenceS3Service.getObjectDetailsWithSignedUrl(signedHeadUrl);
    }

    @Override
    public S3Object add(S3Object object) throws ServiceException {
        Date expiryDate = getTime(signatureExpirySeconds);
        // The object's metadata map is passed into signing, so the signature covers those headers
        // for the PUT that follows.
        String signedPutUrl = signatureProvider.createSignedUrlUsingSignatureVersion(
                "AWS4-HMAC-SHA256", region, "PUT", bucketName, object.getKey(), "",
                object.getMetadataMap(), expiryDate.getTime() / 1000, false, httpsOnly, false);
        return runtimeS3Service.putObjectWithSignedUrl(signedPutUrl, object);
    }

    @Override
    public void delete(String fileName) throws ServiceException {
        Date expiryDate = getTime(signatureExpirySeconds);
        String signedDeleteUrl = signatureProvider.createSignedUrlUsingSignatureVersion(
                "AWS4-HMAC-SHA256", region, "DELETE", bucketName, fileName, "", null,
                expiryDate.getTime() / 1000, false, httpsOnly, false);
        runtimeS3Service.deleteObjectWithSignedUrl(signedDeleteUrl);
    }

    @Override
    public S3Object get(String key) throws ServiceException {
        Date expiryDate = getTime(signatureExpirySeconds);
        String signedGetUrl = signatureProvider.createSignedUrlUsingSignatureVersion(
                "AWS4-HMAC-SHA256", region, "GET", bucketName, key, "", null,
                expiryDate.getTime() / 1000, false, httpsOnly, false);
        return runtimeS3Service.getObjectWithSignedUrl(signedGetUrl);
    }

    @Override
    public String getDownloadSignedUrl(String path, String filename) throws UnsupportedEncodingException {
        // Uses the download-link lifetime rather than signatureExpirySeconds, so links given to
        // clients are timed independently of internal operation URLs.
        Date expiryDate = getTime(signedUrlExpirySeconds);

        return useCloudFront ? getCloudFrontSignedUrl(path, filename, expiryDate) :
                getS3SignedUrl(path, filename, expiryDate);
    }

    private String getS3SignedUrl(String path, String filename, Date expiryDate) throws UnsupportedEncodingException {
        // This path signs with the older AWS2 scheme, not SigV4. The content-disposition query is
        // passed into signing so the response override is part of the signed URL.
        return signatureProvider.createSignedUrlUsingSignatureVersion(
                "AWS2", region, "GET", bucketName, path, getContentDisposition(filename),
                null, expiryDate.getTime() / 1000, false, httpsOnly, false);
    }

    private String getCloudFrontSignedUrl(String path, String filename, Date expiryDate) {
        // distributionDomain is used without a scheme; a scheme is prepended only when the final
        // URL is built.
        String s3Url = distributionDomain + "/" + path;
        try {
            String resourceUrl = s3Url + "?" + getContentDisposition(filename);
            // The policy's resource uses an http* wildcard, so one signature holds for either
            // scheme. The resource also includes the content-disposition query, so that part is
            // covered too.
            String expirePolicy = CloudFrontService.buildPolicyForSignedUrl("http*://" + resourceUrl, expiryDate, null,
                    null);
            // The link's actual scheme follows httpsOnly, matching one branch of the policy's
            // wildcard.
            String url = (httpsOnly ? "https://" : "http://") + resourceUrl;
            String signedUrl = CloudFrontService.signUrl(url, keyPairId, derPrivateKey, expirePolicy);
            log.trace("Signed URL generated for {}.", filename);
            return signedUrl;
        } catch (Exception e) {
            // Any failure while building or signing, checked or not, is rethrown unchecked with
            // the filename and path for context.
            throw new RuntimeException(
                    "Cannot generate a CloudFront signed URL for '" + filename + "' (" + path + ")", e);
        }
    }

    /**
     * Encode the download header, so the downloaded file will have correct filename.
     *
     * @return Query string with content disposition
     */
    private String getContentDisposition(String filename) throws UnsupportedEncodingException {
        // Null or empty names throw because the link must carry an attachment filename;
        // whitespace-only names pass.
        if (StringUtils.isEmpty(filename)) {
            throw new IllegalStateException("Filename is empty, can't generate signed url without it.");
        }
        //URLEncoder encodes space as +, translate + to %20 for space
        return "response-content-disposition=" + URLEncoder
                .encode("attachment;filename=\"" + filename + "\"", Charsets.UTF_8.name()).replace(
                        "+", "%20");
    }
}
