package org.talleto.addon.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;

/**
 * S3Proxy, the S3 emulator that Maven Central serves, on 127.0.0.1 over an in-memory blob store: it keeps the buckets
 * and objects it is given. With an identity and credential it checks the requests' AWS signatures (V2 and V4), without
 * them it takes every request (as for Google Storage's interoperable API, whose signature it does not know).
 */
final class S3Emulator implements AutoCloseable {

    private final BlobStoreContext store;
    private final S3Proxy proxy;

    S3Emulator(String identity, String credential) throws Exception {
        store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        S3Proxy.Builder builder = S3Proxy.builder().blobStore(store.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"));
        if (identity != null) {
            builder.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential);
        }
        proxy = builder.build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
    }

    int port() {
        return proxy.getPort();
    }

    Set<String> buckets() {
        return blobStore().list().stream().map(StorageMetadata::getName).collect(Collectors.toSet());
    }

    /**
     * The objects of a bucket, by key.
     */
    Map<String, byte[]> objects(String bucket) {
        Map<String, byte[]> objects = new TreeMap<>();
        for (StorageMetadata object : blobStore().list(bucket, ListContainerOptions.Builder.recursive())) {
            Blob blob = blobStore().getBlob(bucket, object.getName());
            try (InputStream in = blob.getPayload().openStream()) {
                objects.put(object.getName(), in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return objects;
    }

    private BlobStore blobStore() {
        return store.getBlobStore();
    }

    @Override
    public void close() throws Exception {
        proxy.stop();
        store.close();
    }
}
