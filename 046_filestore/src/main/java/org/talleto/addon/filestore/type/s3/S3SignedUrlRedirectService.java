/*
 * Produces time-limited download URLs for a stored object. They are either presigned S3 GET URLs
 * made with a caller-supplied client or CloudFront URLs signed with a canned policy. The mode is
 * fixed in the constructor: CloudFront only when domain, key pair id and private key are all
 * non-blank. In that case the domain gets a protocol prefix and the PEM key is parsed. Both paths
 * force an attachment content disposition carrying the filename and a content type, and expire
 * signedUrlExpirySeconds after the call.
 */
package org.talleto.addon.filestore.type.s3;

import com.amazonaws.HttpMethod;
import com.amazonaws.Protocol;
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jets3t.service.security.EncryptionUtil;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulate logic for redirecting to a signed URL for direct downloads (either via the AWS S3 client
 * or using CloudFront CDN).
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class S3SignedUrlRedirectService {
    private static final Logger log = LoggerFactory.getLogger(S3SignedUrlRedirectService.class);

    private String bucketName;
    private String cloudFrontDomainName;
    private String cloudFrontKeyPairId;
    private int signedUrlExpirySeconds;
    private PrivateKey privateKey;
    private boolean useCloudFront;

    S3SignedUrlRedirectService(String bucketName, String cloudFrontDomainName, String cloudFrontKeyPairId,
            String cloudFrontPrivateKey, boolean httpsOnly, int signedUrlExpirySeconds) {
        this.bucketName = bucketName;
        this.cloudFrontDomainName = cloudFrontDomainName;
        this.cloudFrontKeyPairId = cloudFrontKeyPairId;
        this.signedUrlExpirySeconds = signedUrlExpirySeconds;

        if (StringUtils.isBlank(cloudFrontDomainName)
            || StringUtils.isBlank(cloudFrontKeyPairId)
            || StringUtils.isBlank(cloudFrontPrivateKey)) {
            log.debug("Signed URL enabled using S3 client");
        } else {
            log.debug("Signed URL enabled using CloudFront");
            this.cloudFrontDomainName = (httpsOnly ? Protocol.HTTPS.toString() : Protocol.HTTP.toString()) + "://" + cloudFrontDomainName;
            log.debug("CloudFront domain name: {}", cloudFrontDomainName);
            // Key parsing happens before useCloudFront is set, so a bad key fails the constructor
            // instead of leaving a half-configured CloudFront mode.
            buildPrivateKey(cloudFrontPrivateKey);
            useCloudFront = true;
        }
    }

    // Converts the PEM text to DER bytes and reads them as an RSA key in PKCS#8 form. Any failure,
    // including a non-RSA or non-PKCS#8 key, becomes IllegalArgumentException without the cause
    // attached.
    private void buildPrivateKey(String cloudFrontPrivateKey) {
        try (InputStream privateKeyStream = IOUtils.toInputStream(cloudFrontPrivateKey, "UTF-8")) {
            byte[] derPrivateKeyBytes = EncryptionUtil.convertRsaPemToDer(privateKeyStream);
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(derPrivateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(privSpec);
        } catch (Exception e) {
            log.error("Failed to read CloudFront private key", e);
            throw new IllegalArgumentException("Failed to read CloudFront private key");
        }
    }

    // The s3 client and userName are used only in the S3 branch; the CloudFront branch ignores
    // both.
    String getSignedUrl(AmazonS3 s3, String path, String filename, String contentType, String userName) throws
        UnsupportedEncodingException {
        if (useCloudFront) {
            return getCloudFrontSignedUrl(path, filename, contentType);
        } else {
            Date expirationDate = DateTime.now().plusSeconds(signedUrlExpirySeconds).toDate();
            GeneratePresignedUrlRequest preSignedUrlRequest =
                new GeneratePresignedUrlRequest(bucketName, path)
                    .withMethod(HttpMethod.GET)
                    .withExpiration(expirationDate);
            // Response header overrides make S3 return the given content type and an attachment
            // disposition, whatever was stored with the object.
            ResponseHeaderOverrides overrides = new ResponseHeaderOverrides()
                .withContentType(contentType)
                .withContentDisposition(getContentDisposition(filename));
            preSignedUrlRequest.setResponseHeaders(overrides);

            //Safe-guard against a blank user name
            if (StringUtils.isNotBlank(userName)) {
                // The user name is signed into the URL as an extra query parameter named after the
                // header, and is omitted when blank.
                preSignedUrlRequest.addRequestParameter(BinaryElementHeaders.USER_NAME.getHeaderName(), userName);
            }

            URL url = s3.generatePresignedUrl(preSignedUrlRequest);
            return url.toExternalForm();
        }
    }

    private String getCloudFrontSignedUrl(String path, String filename, String contentType) throws UnsupportedEncodingException {
        Date expirationDate = DateTime.now().plusSeconds(signedUrlExpirySeconds).toDate();
        // URLEncoder form-encodes spaces as "+", so they are rewritten to %20. For filename "my
        // file.txt" the disposition parameter becomes attachment%3Bfilename%3D%22my%20file.txt%22.
        // The path itself is appended unencoded.
        String resourceUrl = cloudFrontDomainName + "/" + path + "?response-content-disposition=" +
            URLEncoder.encode(getContentDisposition(filename), "UTF-8").replace("+", "%20") +
            "&response-content-type=" + URLEncoder.encode(contentType, "UTF-8").replace("+", "%20");
        // The canned policy restricts the URL to this exact resource string, query included, until
        // expirationDate.
        return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(
            resourceUrl,
            cloudFrontKeyPairId,
            privateKey,
            expirationDate);
    }

    // A null or empty filename throws IllegalStateException, so both URL paths require a filename.
    private String getContentDisposition(String artifactName) throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(artifactName)) {
            throw new IllegalStateException("Filename is empty, can't generate signed url without it.");
        }

        return "attachment;filename=\"" + artifactName + "\"";
    }

}
