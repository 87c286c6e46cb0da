package org.talleto.addon.filestore;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.filestore.eventual.EventuallyPersistedBinaryProvider;
import org.talleto.addon.filestore.type.s3.S3AwsBinaryProvider;
import org.talleto.start.RunningProgram;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.storage.binstore.service.BinaryServiceImpl;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.filestore.FileStoreJobs.*;

/**
 * 046's S3 providers as the start builds them from the home's etc/binarystore.xml, each under an eventual provider (which
 * hands them the file-backed streams they take), over S3Proxy on 127.0.0.1: the AWS SDK one ("s3-storage-v3") and the
 * JetS3t one ("s3") with signatures the emulator checks, JetS3t's Google Storage one ("google-storage") over the same
 * S3-compatible API. The AWS SDK provider keeps only the host of its endpoint, so it reaches the emulator through its own
 * proxy params. Their reads and writes are licence-checked; with no licence the check refuses, and the job goes on from
 * just behind it (FileStoreJobs.goBehindTheCheck).
 */
class S3JobsTest {

    private static final String IDENTITY = "talleto-identity";
    private static final String CREDENTIAL = "talleto-credential";

    private static S3Emulator s3;
    private static S3Emulator gcs;

    @TempDir
    File home;
    private RunningProgram program;

    @BeforeAll
    static void startEmulators() throws Exception {
        s3 = new S3Emulator(IDENTITY, CREDENTIAL);
        gcs = new S3Emulator(null, null);
    }

    @AfterAll
    static void stopEmulators() throws Exception {
        s3.close();
        gcs.close();
    }

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void twoFilesStoredInS3ThroughTheAwsSdkAreReadBackByChecksumAndBySignedUrl() throws Exception {
        String bucket = "aws-sdk-binaries";
        List<String> sha1s = storesTwoFilesAndReadsThemBack(s3, bucket, "s3-storage-v3",
                awsParams(bucket) + "<enableSignedUrlRedirect>true</enableSignedUrlRedirect>",
                "S3 binary provider is supported only with HA license");
        S3AwsBinaryProvider provider = (S3AwsBinaryProvider) cloudProvider();
        BinaryElementRequestImpl request = new BinaryElementRequestImpl(sha1s.get(0), Map.of(
                BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "first.bin",
                BinaryElementHeaders.CONTENT_TYPE.getHeaderName(), "application/octet-stream",
                BinaryElementHeaders.USER_NAME.getHeaderName(), "admin"));

        assertTrue(provider.canGenerateRedirection(request));
        String url = provider.getSignedUrl(request);
        assertTrue(url.startsWith("http://127.0.0.1/aws-sdk-binaries/filestore/" + sha1s.get(0).substring(0, 2) + "/"
                + sha1s.get(0) + "?"), url);
        HttpURLConnection download = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", s3.port())));
        assertEquals(200, download.getResponseCode(), "the emulator checks the URL's signature");
        assertEquals("attachment;filename=\"first.bin\"", download.getHeaderField("Content-Disposition"));
        try (InputStream in = download.getInputStream()) {
            assertEquals(sha1s.get(0), sha1(in.readAllBytes()));
        }
        assertFalse(provider.canGenerateRedirection(new BinaryElementRequestImpl(sha1(content("never stored", 10)))));
    }

    @Test
    void aCloudFrontSignedUrlIsAValidUrlThatNamesTheFileAndItsType() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        start("s3-storage-v3", awsParams("aws-sdk-cloudfront") + "<enableSignedUrlRedirect>true</enableSignedUrlRedirect>"
                + "<cloudFrontDomainName>cdn.example.com</cloudFrontDomainName>"
                + "<cloudFrontKeyPairId>APKTALLETO</cloudFrontKeyPairId><cloudFrontPrivateKey>-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----</cloudFrontPrivateKey>");
        S3AwsBinaryProvider provider = (S3AwsBinaryProvider) cloudProvider();
        String sha1 = sha1(content("cloudfront", 10));

        String url = provider.getSignedUrl(new BinaryElementRequestImpl(sha1, Map.of(
                BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "first.bin",
                BinaryElementHeaders.CONTENT_TYPE.getHeaderName(), "application/octet-stream")));

        URI uri = new URI(url);
        assertEquals("/filestore/" + sha1.substring(0, 2) + "/" + sha1, uri.getPath(), url);
        assertTrue(uri.getQuery().startsWith("response-content-disposition=attachment;filename=\"first.bin\""
                + "&response-content-type=application/octet-stream&Expires="), url);
    }

    @Test
    void twoFilesStoredInS3ByPresignedUrlsAreFoundAndDeletedByPresignedUrls() throws Exception {
        String bucket = "aws-sdk-presigned";
        List<String> sha1s = storesTwoFilesAndReadsThemBack(s3, bucket, "s3-storage-v3",
                awsParams(bucket) + "<usePresigning>true</usePresigning>",
                "S3 binary provider is supported only with HA license");
        S3AwsBinaryProvider provider = (S3AwsBinaryProvider) cloudProvider();

        assertTrue(provider.exists(new BinaryElementRequestImpl(sha1s.get(0))).exists(), "HEAD by a presigned URL");
        assertTrue(provider.delete(new BinaryElementRequestImpl(sha1s.get(0))), "DELETE by a presigned URL");
        assertEquals(List.of("filestore/" + sha1s.get(1).substring(0, 2) + "/" + sha1s.get(1)),
                List.copyOf(s3.objects(bucket).keySet()));
    }

    @Test
    void twoFilesStoredInS3ThroughJetS3tAreReadBackByChecksum() throws Exception {
        String bucket = "jets3t-binaries";
        storesTwoFilesAndReadsThemBack(s3, bucket, "s3", jetS3tParams(bucket),
                "S3 binary provider is supported only with HA license");
    }

    @Test
    void twoFilesStoredInGoogleStorageThroughJetS3tAreReadBackByChecksum() throws Exception {
        String bucket = "google-binaries";
        storesTwoFilesAndReadsThemBack(gcs, bucket, "google-storage", googleParams(bucket),
                "GCS binary provider is supported only with HA license");
    }

    @Test
    void aMissingBlobIsNotPresentInS3AndNotFoundBelowIt() throws Exception {
        String bucket = "aws-sdk-missing";
        start("s3-storage-v3", awsParams(bucket));
        S3AwsBinaryProvider provider = (S3AwsBinaryProvider) cloudProvider();
        goBehindTheCheck(binaryService().getFirstBinaryProvider());
        goBehindTheCheck(provider);
        String missing = sha1(content("never stored", 10));

        assertFalse(provider.exists(new BinaryElementRequestImpl(missing)).exists());
        assertThrows(BinaryNotFoundException.class, () -> binaryService().getBinary(missing),
                "S3 answers 404, the provider asks the one below it, which has nothing");
        assertTrue(s3.buckets().contains(bucket), "made at start");
        assertEquals(Map.of(), s3.objects(bucket), "the start's connection test deleted its object");
    }

    @Test
    void aMissingBucketThatMayNotBeMadeStopsTheStartAtTheConnectionTest() throws Exception {
        String bucket = "jets3t-never-made";
        Exception failed = assertThrows(Exception.class, () -> start(settings(home), "s3", jetS3tParams(bucket),
                "binary.provider.skipAutoBucketCreation"));
        String causes = causes(failed);
        assertTrue(causes.contains("Failed to test connection withS3JetS3tBinaryProvider, container:" + bucket), causes);
        assertTrue(causes.contains("Failed to put blob"), causes);
        assertTrue(causes.contains("caused by 404:The specified bucket does not exist"), causes);
        assertFalse(s3.buckets().contains(bucket));
    }

    private List<String> storesTwoFilesAndReadsThemBack(S3Emulator emulator, String bucket, String type, String params,
            String refusal) throws Exception {
        start(type, params);
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) binaryService()
                .getFirstBinaryProvider();
        BinaryProviderBase cloud = eventual.next();
        List<String> eventualRefusals = goBehindTheCheck(eventual);
        List<String> cloudRefusals = goBehindTheCheck(cloud);
        byte[] first = content(type + "-first", 70_000);
        byte[] second = content(type + "-second", 500);

        String sha1 = deploy(program, "a/first.bin", first);
        String sha2 = deploy(program, "b/second.bin", second);

        String firstKey = "filestore/" + sha1.substring(0, 2) + "/" + sha1;
        String secondKey = "filestore/" + sha2.substring(0, 2) + "/" + sha2;
        waitFor(() -> emulator.objects(bucket).keySet().containsAll(List.of(firstKey, secondKey)));
        waitFor(() -> !eventual.getAddFileProvider().exists(sha1) && !eventual.getAddFileProvider().exists(sha2));
        assertArrayEquals(first, emulator.objects(bucket).get(firstKey));
        assertArrayEquals(second, emulator.objects(bucket).get(secondKey));
        assertArrayEquals(first, binaryService().getBinary(sha1).readAllBytes(), "read by checksum from " + type);
        assertArrayEquals(second, program.get("files-local/b/second.bin").bytes);
        assertTrue(eventualRefusals.stream().allMatch("Eventual binary provider is supported only with HA license"::equals));
        assertFalse(cloudRefusals.isEmpty());
        assertTrue(cloudRefusals.stream().allMatch(refusal::equals), cloudRefusals.toString());
        return List.of(sha1, sha2);
    }

    private void start(String type, String params) throws Exception {
        start(settings(home), type, params);
    }

    /**
     * Starts the program with the eventual provider over the cloud one; the settings given are turned on.
     */
    private void start(Properties settings, String type, String params, String... turnedOn) throws Exception {
        for (String setting : turnedOn) {
            settings.setProperty(setting, "true");
        }
        binaryStore(home, "<provider id=\"eventual\" type=\"eventual\"><provider id=\"cloud\" type=\"" + type
                        + "\"/></provider>",
                "<provider id=\"eventual\"><hazelcastWaitingTime>0</hazelcastWaitingTime>"
                        + "<dispatcherInterval>100</dispatcherInterval><timeout>1000</timeout></provider>"
                        + "<provider id=\"cloud\">" + params + "</provider>");
        program = new RunningProgram(settings, "/");
    }

    private static String causes(Throwable failure) {
        StringBuilder causes = new StringBuilder();
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            causes.append(cause.getMessage()).append('\n');
        }
        return causes.toString();
    }

    private static String awsParams(String bucket) {
        return "<bucketName>" + bucket + "</bucketName><endpoint>http://127.0.0.1</endpoint><region>us-east-1</region>"
                + "<identity>" + IDENTITY + "</identity><credential>" + CREDENTIAL + "</credential>"
                + "<useHttp>true</useHttp><enablePathStyleAccess>true</enablePathStyleAccess>"
                + "<proxyHost>127.0.0.1</proxyHost><proxyPort>" + s3.port() + "</proxyPort>";
    }

    private static String jetS3tParams(String bucket) {
        return "<bucketName>" + bucket + "</bucketName><endpoint>127.0.0.1</endpoint><port>" + s3.port() + "</port>"
                + "<httpsOnly>false</httpsOnly><identity>" + IDENTITY + "</identity><credential>" + CREDENTIAL
                + "</credential><property name=\"s3service.disable-dns-buckets\" value=\"true\"/>";
    }

    private static String googleParams(String bucket) {
        return "<bucketName>" + bucket + "</bucketName><endpoint>127.0.0.1</endpoint><port>" + gcs.port() + "</port>"
                + "<httpsOnly>false</httpsOnly><identity>GOOGTALLETO</identity><credential>" + CREDENTIAL
                + "</credential><property name=\"gsservice.disable-dns-buckets\" value=\"true\"/>";
    }

    private BinaryProviderBase cloudProvider() {
        return ((EventuallyPersistedBinaryProvider) binaryService().getFirstBinaryProvider()).next();
    }

    private BinaryServiceImpl binaryService() {
        return (BinaryServiceImpl) program.boot().getContext().beanForType(BinaryService.class);
    }
}
