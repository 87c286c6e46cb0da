/*
 * Implements S3StorageService by presigning one URL per operation with the AmazonS3 client, then
 * exercising it. HEAD and DELETE go through a pooled Apache HttpClient, while PUT upload and GET
 * download use the SDK's presigned-URL request APIs. Each URL expires signatureExpirySeconds after
 * it is created. shutDown closes both the S3 client and the HTTP client.
 */
package org.talleto.addon.filestore.type.s3;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PresignedUrlDownloadRequest;
import com.amazonaws.services.s3.model.PresignedUrlDownloadResult;
import com.amazonaws.services.s3.model.PresignedUrlUploadRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.util.HttpClientConfigurator;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage service using pre-signed urls and the {@link CloseableHttpClient}.
 */
class S3SignedUrlStorageService implements S3StorageService {
    private static final Logger log = LoggerFactory.getLogger(S3SignedUrlStorageService.class);
    /**
     * Used for both total and per-route limits whenever maxConnections is zero or negative.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 50;

    private AmazonS3 s3;
    private String bucketName;
    private final int signatureExpirySeconds;
    private CloseableHttpClient client;

    S3SignedUrlStorageService(AmazonS3 s3, String bucketName, int signatureExpirySeconds,
            ProxyConfig proxyConfig, int maxConnections) {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.signatureExpirySeconds = signatureExpirySeconds;
        // proxyConfig must be non-null because getHost is called on it; a blank host disables the
        // proxy.
        client = new HttpClientConfigurator()
            .proxy(StringUtils.isBlank(proxyConfig.getHost()) ? null : proxyConfig)
            .maxTotalConnections(maxConnections > 0 ? maxConnections : DEFAULT_MAX_CONNECTIONS)
            .maxConnectionsPerRoute(maxConnections > 0 ? maxConnections : DEFAULT_MAX_CONNECTIONS)
            .build();
    }

    @Override
    public boolean exists(String path) {
        URL url = createPreSignedUrl(path, HttpMethod.HEAD);
        // Only status 200 counts as present. Any other status, such as 403 or 404, and any
        // exception, including URL conversion errors, give false; exceptions are logged.
        try (CloseableHttpResponse response = client.execute(new HttpHead(url.toURI()))) {
            return response.getStatusLine().getStatusCode() == 200;
        } catch (Exception e) {
            log.error("Failed to check existence of {}", path, e);
            return false;
        }
    }

    @Override
    public void add(BinaryStream binaryStream, String path) {
        // As in the client-based service, the stream must be a PreProcessChecksumBinaryStream so
        // the upload can read its file.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();

        URL url = createPreSignedUrl(path, HttpMethod.PUT);

        PresignedUrlUploadRequest presignedUrlUploadRequest = new PresignedUrlUploadRequest(url).withFile(file);
        // Upload failures propagate as SDK exceptions rather than being logged.
        s3.upload(presignedUrlUploadRequest);
    }

    @Override
    public boolean delete(String path) {
        URL url = createPreSignedUrl(path, HttpMethod.DELETE);
        try (CloseableHttpResponse response = client.execute(new HttpDelete(url.toURI()))) {
            int statusCode = response.getStatusLine().getStatusCode();
            // S3 answers a successful DELETE with 204 No Content, so only that status returns
            // true; other statuses are logged as warnings and return false.
            if (statusCode == 204) {
                return true;
            } else {
                log.warn("Failed to delete {}, returned status {}", path, statusCode);
            }
        } catch (Exception e) {
            log.error("Failed to delete {}", path, e);
        }
        return false;
    }

    @Override
    public S3Object get(String path) {
        URL url = createPreSignedUrl(path, HttpMethod.GET);

        PresignedUrlDownloadRequest presignedUrlDownloadRequest = new PresignedUrlDownloadRequest(url);
        // Download errors propagate. The returned S3Object holds an open content stream that the
        // caller must close.
        PresignedUrlDownloadResult download = s3.download(presignedUrlDownloadRequest);
        return download.getS3Object();
    }

    @Override
    public void shutDown() {
        // The AmazonS3 client passed to the constructor is shut down here, so it cannot be reused
        // afterwards.
        s3.shutdown();
        IOUtils.closeQuietly(client);
    }

    private URL createPreSignedUrl(String path, HttpMethod method) {
        // Every call computes a fresh expiry from the current time, so each URL is valid for
        // signatureExpirySeconds from when it is made, not from construction.
        Date expirationDate = DateTime.now().plusSeconds(signatureExpirySeconds).toDate();
        GeneratePresignedUrlRequest presignedUrlRequest =
            new GeneratePresignedUrlRequest(bucketName, path)
                .withMethod(method)
                .withExpiration(expirationDate);

        return s3.generatePresignedUrl(presignedUrlRequest);
    }
}
