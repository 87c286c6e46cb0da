package org.talleto.addon.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.filestore.type.googlecloud.GoogleCloudBinaryProvider;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.storage.binstore.service.BinaryServiceImpl;
import org.talleto.stubs.gcs.GcsServer;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.filestore.FileStoreJobs.*;

/**
 * 046's Google Cloud Storage provider as the start builds it from the home's etc/binarystore.xml, over the GCS
 * stand-in on 127.0.0.1 (its service account in etc/gcp.credentials.json, the JSON API at the provider's endpoint).
 * The provider's own uploads and downloads go by URLs that the Google SDK signs for its fixed host
 * (https://storage.googleapis.com), which no setting moves: those are not run here; the signed URL it hands out is
 * checked against the stand-in. The signed URL is licence-checked; with no licence the check refuses, and the job goes
 * on from just behind it (FileStoreJobs.goBehindTheCheck).
 */
class GoogleCloudStorageJobsTest {

    private static final String BUCKET = "talleto-binaries";
    private static final String SDK_HOST = "https://storage.googleapis.com";

    @TempDir
    File home;
    private GcsServer gcs;
    private RunningProgram program;

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
        gcs.close();
    }

    @Test
    void theProviderMakesItsBucketFindsTwoBlobsHandsOutTheirSignedUrlsAndDeletesThem() throws Exception {
        GoogleCloudBinaryProvider provider = start();
        assertTrue(gcs.buckets().contains(BUCKET), "made at start through the JSON API");
        byte[] first = content("gcs-first", 30_000);
        byte[] second = content("gcs-second", 300);
        String sha1 = stored(first);
        String sha2 = stored(second);
        List<String> refusals = goBehindTheCheck(provider);

        assertTrue(provider.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertTrue(provider.exists(new BinaryElementRequestImpl(sha2)).exists());
        String url = provider.getSignedUrl(new BinaryElementRequestImpl(sha1,
                Map.of(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "first.bin")));
        assertTrue(url.startsWith(SDK_HOST + "/" + BUCKET + "/filestore/" + sha1.substring(0, 2) + "/" + sha1 + "?"), url);
        assertTrue(url.contains("response-content-disposition=attachment%3Bfilename%3D%22first.bin%22"), url);
        assertArrayEquals(first, readFromStandIn(url), "the stand-in checks the URL's signature");
        assertEquals(List.of("GCS binary provider is supported only with Enterprise license"), refusals);

        assertTrue(provider.delete(new BinaryElementRequestImpl(sha1)));

        assertEquals(List.of(blobName(sha2)), List.copyOf(gcs.objects(BUCKET).keySet()));
    }

    @Test
    void aMissingBlobIsNotPresentAndItsDeleteCountsAsDone() throws Exception {
        GoogleCloudBinaryProvider provider = start();
        String missing = sha1(content("never stored", 10));

        assertFalse(provider.exists(new BinaryElementRequestImpl(missing)).exists());
        assertTrue(provider.delete(new BinaryElementRequestImpl(missing)), "GCS's 404 counts as already deleted");
    }

    private GoogleCloudBinaryProvider start() throws Exception {
        gcs = new GcsServer(new File(home, "etc/gcp.credentials.json"));
        binaryStore(home, "<provider id=\"gcs\" type=\"google-storage-v2\"/>",
                "<provider id=\"gcs\"><bucketName>" + BUCKET + "</bucketName><endpoint>" + gcs.url() + "</endpoint>"
                        + "<testConnection>false</testConnection></provider>");
        program = new RunningProgram(settings(home), "/");
        return (GoogleCloudBinaryProvider) ((BinaryServiceImpl) program.boot().getContext()
                .beanForType(BinaryService.class)).getFirstBinaryProvider();
    }

    /**
     * Stores the content in the bucket where the provider keeps a binary (filestore/ab/ab12...), as an upload would.
     */
    private String stored(byte[] content) {
        String sha1 = sha1(content);
        gcs.put(BUCKET, blobName(sha1), content);
        return sha1;
    }

    private static String blobName(String sha1) {
        return "filestore/" + sha1.substring(0, 2) + "/" + sha1;
    }

    private byte[] readFromStandIn(String signedUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(gcs.url() + signedUrl.substring(SDK_HOST.length()))
                .openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
